/*
 * Stand-in account backend (not the real server): replaces the account, membership-status and
 * push-token routes of app.market-data.example. Users have salted PBKDF2 password hashes; SMS
 * challenges carry random codes that only a test reads ([Accounts.smsCode]); login tokens, reset
 * tokens and push tokens expire. Membership is 普通用户 with no expiry unless a test's own call
 * ([Accounts.grantMembership]) grants it: no HTTP route changes it.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class User(val id: Int, val phone: String, var nickname: String, val securityAnswer: String) {
    internal var salt = ByteArray(0)
    internal var passwordHash = ""

    /** Set only by [Accounts.grantMembership]; 0 means no expiry. */
    var memberLevel = "普通用户"
        internal set
    var memberExpiresAt = 0L
        internal set

    /** A lapsed membership counts as 普通用户 again. */
    fun currentLevel(now: Long = System.currentTimeMillis()): String =
        if (memberExpiresAt in 1..now) "普通用户" else memberLevel
}

object Accounts : Route {
    const val HOST = "app.market-data.example"
    private const val TOKEN_TTL_MS = 7 * 24 * 3600_000L
    private const val SMS_TTL_MS = 15 * 60_000L
    private const val RESET_TTL_MS = 10 * 60_000L
    private const val PUSH_TOKEN_TTL_S = 600L

    private class Challenge(val id: String, val phone: String, val code: String, var expiresAt: Long, var verified: Boolean = false)
    private class Grant(val userId: Int, var expiresAt: Long)

    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val challenges = HashMap<String, Challenge>()
    private val sessions = HashMap<String, Grant>()
    private val resetTokens = HashMap<String, Grant>()
    private val pushTokens = HashMap<String, Grant>()

    // ---- calls for tests and the other stand-in areas ----

    @Synchronized
    fun createUser(phone: String, password: String, nickname: String = "股友" + phone.takeLast(4)): User =
        User(users.size + 1, phone, nickname, "").also { setPassword(it, password); users[phone] = it }

    @Synchronized
    fun user(phone: String): User? = users[phone]

    /** The user of a login token that has not expired. */
    @Synchronized
    fun userForToken(token: String?): User? = userFor(sessions, token)

    @Synchronized
    fun userForPushToken(token: String?): User? = userFor(pushTokens, token)

    /** The user of the request's `Authorization: Bearer` login token. */
    fun authorize(request: RecordedRequest): User? =
        userForToken(request.getHeader("Authorization")?.removePrefix("Bearer")?.trim())

    /** "Delivers" the SMS: the code of the phone's latest challenge. */
    @Synchronized
    fun smsCode(phone: String): String? = challenges.values.lastOrNull { it.phone == phone }?.code

    @Synchronized
    fun expireSmsCodes(phone: String) = challenges.values.filter { it.phone == phone }.forEach { it.expiresAt = 0L }

    @Synchronized
    fun expireToken(token: String) {
        sessions[token]?.expiresAt = 0L
    }

    @Synchronized
    fun checkPassword(phone: String, password: String): Boolean =
        users[phone]?.let { hash(password, it.salt) == it.passwordHash } ?: false

    @Synchronized
    fun grantMembership(phone: String, level: String, expiresAt: Long) {
        val user = users[phone] ?: error("no user $phone")
        user.memberLevel = level
        user.memberExpiresAt = expiresAt
    }

    fun ok(data: Any = JSONObject(), msg: String = "ok"): MockResponse =
        StandinServer.json(200, JSONObject().put("code", 0).put("msg", msg).put("data", data))

    fun fail(msg: String, status: Int = 400): MockResponse =
        StandinServer.json(status, JSONObject().put("code", status).put("msg", msg))

    fun unauthorized(): MockResponse = fail("登录已过期，请重新登录", 401)

    // ---- routes ----

    @Synchronized
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != HOST) return null
        val route = request.method + " " + path.substringBefore('?')
        val body = if (request.method == "GET") JSONObject() else runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        fun text(key: String) = body.optString(key).trim()
        return when (route) {
            "POST /api/v1/auth/login" -> {
                val user = users[text("phone")]
                if (user == null || hash(body.optString("password"), user.salt) != user.passwordHash) return fail("手机号或密码错误")
                val token = newToken()
                sessions[token] = Grant(user.id, System.currentTimeMillis() + TOKEN_TTL_MS)
                ok(JSONObject().put("userId", user.id).put("phone", user.phone).put("token", token).put("nickname", user.nickname)
                    .put("memberLevel", user.currentLevel()).put("membershipExpiresAt", expiryText(user)))
            }
            "POST /api/v1/auth/sms/send" -> {
                val phone = text("phone")
                if (!Regex("\\d{11}").matches(phone)) return fail("手机号格式错误")
                val challenge = Challenge(newToken(), phone, "%06d".format(random.nextInt(1_000_000)), System.currentTimeMillis() + SMS_TTL_MS)
                challenges[challenge.id] = challenge
                ok(JSONObject().put("challengeId", challenge.id).put("expiresIn", SMS_TTL_MS / 1000), "验证码已发送")
            }
            "POST /api/v1/auth/sms/verify" -> {
                val challenge = checkChallenge(text("phone"), text("challengeId"), text("code")) ?: return smsFailure
                challenge.verified = true
                ok(msg = "验证码正确")
            }
            "POST /api/v1/auth/register" -> {
                val phone = text("phone")
                if (users.containsKey(phone)) return fail("该手机号已注册")
                val challenge = checkChallenge(phone, text("challengeId"), text("smsCode")) ?: return smsFailure
                if (body.optString("password").isBlank() || text("nickname").isBlank()) return fail("密码和昵称不能为空")
                challenges.remove(challenge.id)
                val user = User(users.size + 1, phone, text("nickname"), text("securityAnswer"))
                setPassword(user, body.optString("password"))
                users[phone] = user
                ok(JSONObject().put("userId", user.id), "注册成功")
            }
            "POST /api/v1/auth/password/forgot" -> {
                val user = users[text("phone")] ?: return fail("该手机号未注册")
                val challenge = checkChallenge(user.phone, text("challengeId"), text("code")) ?: return smsFailure
                challenges.remove(challenge.id)
                val resetToken = newToken()
                resetTokens[resetToken] = Grant(user.id, System.currentTimeMillis() + RESET_TTL_MS)
                ok(JSONObject().put("resetToken", resetToken))
            }
            "POST /api/v1/auth/password/reset" -> {
                val user = userFor(resetTokens, text("resetToken")) ?: return fail("重置凭证无效，请重新验证")
                if (body.optString("newPassword").isBlank()) return fail("新密码不能为空")
                resetTokens.remove(text("resetToken"))
                setPassword(user, body.optString("newPassword"))
                // A reset ends every session of the user.
                sessions.values.filter { it.userId == user.id }.forEach { it.expiresAt = 0L }
                ok(msg = "密码已重置")
            }
            "PUT /api/v1/user/password" -> {
                val user = authorize(request) ?: return unauthorized()
                if (hash(body.optString("oldPassword"), user.salt) != user.passwordHash) return fail("原密码错误")
                if (body.optString("newPassword").isBlank()) return fail("新密码不能为空")
                setPassword(user, body.optString("newPassword"))
                ok(msg = "密码已修改")
            }
            "PUT /api/v1/user/nickname" -> {
                val user = authorize(request) ?: return unauthorized()
                user.nickname = text("nickname").ifBlank { return fail("昵称不能为空") }
                ok(JSONObject().put("nickname", user.nickname))
            }
            "GET /api/v1/membership/status" -> {
                val user = authorize(request) ?: return unauthorized()
                val left = (user.memberExpiresAt - System.currentTimeMillis()).coerceAtLeast(0L)
                ok(JSONObject().put("memberLevel", user.currentLevel()).put("membershipExpiresAt", expiryText(user))
                    .put("daysLeft", ((left + 86_399_999L) / 86_400_000L).toInt()))
            }
            "POST /api/v1/push/token" -> {
                val user = authorize(request) ?: return unauthorized()
                val token = newToken()
                pushTokens[token] = Grant(user.id, System.currentTimeMillis() + PUSH_TOKEN_TTL_S * 1000)
                ok(JSONObject().put("accessToken", token).put("expiresIn", PUSH_TOKEN_TTL_S))
            }
            else -> null
        }
    }

    private val smsFailure get() = fail("验证码错误或已失效，请重新获取")

    /** The phone's unexpired challenge when [code] matches it, else null. */
    private fun checkChallenge(phone: String, challengeId: String, code: String): Challenge? =
        challenges[challengeId]?.takeIf { it.phone == phone && it.code == code && it.expiresAt > System.currentTimeMillis() }

    private fun userFor(grants: Map<String, Grant>, token: String?): User? {
        val grant = grants[token.orEmpty()]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: return null
        return users.values.firstOrNull { it.id == grant.userId }
    }

    private fun expiryText(user: User): String =
        if (user.memberExpiresAt <= 0L) "" else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(user.memberExpiresAt))

    private fun setPassword(user: User, password: String) {
        user.salt = ByteArray(16).also(random::nextBytes)
        user.passwordHash = hash(password, user.salt)
    }

    private fun hash(password: String, salt: ByteArray): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
            .joinToString("") { "%02x".format(it) }

    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
}
