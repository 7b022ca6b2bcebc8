/*
 * Shows the signed-in user's membership status, the list of purchasable plans and a payment flow
 * for them. onCreate sends users with no usable login to AccountSecurityActivity; otherwise it
 * fills the views from cached LoginStore values and the fallback plans, then loads server plans
 * and membership status on background threads that post results back through runOnUiThread.
 * Tapping a plan creates an order, opens a payment route (the Alipay app, PayH5Activity or a QR
 * image) and starts a polling thread. activeOutTradeNo blocks a second order while one is pending,
 * and pollingSessionId lets a newer poll or onDestroy end an older one. While the screen is in the
 * foreground, a 5-second loop reloads membership and checks the pending order once per tick.
 */
package com.talnotec.quotes.ui.profile

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.Endpoint
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.ui.common.CommonTextActivity
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil

class MemberCenterActivity : AppCompatActivity() {

    private lateinit var nicknameView: TextView
    private lateinit var memberBadge: TextView
    private lateinit var levelView: TextView
    private lateinit var daysLeftView: TextView
    private lateinit var expireAtView: TextView
    private lateinit var currentPlanText: TextView
    private lateinit var currentPlanHint: TextView

    private lateinit var payPanel: View
    private lateinit var payStatusView: TextView
    private lateinit var payOrderNoView: TextView
    private lateinit var payQrImage: ImageView
    private lateinit var planRecycler: RecyclerView

    private lateinit var createOrderBtn: MaterialButton
    private lateinit var viewPlansBtn: MaterialButton

    private lateinit var recordToggle: View
    private lateinit var recordContent: View
    private lateinit var recordArrow: TextView

    /**
     * Starts collapsed; only toggleRecordSection flips it, and the record content's visibility,
     * arrow text and spoken label all follow it.
     */
    private var recordsExpanded: Boolean = false
    private lateinit var planAdapter: MemberPlanAdapter
    /**
     * Mirrors what the adapter currently shows: set to fallbackPlans in onCreate and replaced by
     * loadPlans only when the server returns at least one enabled plan; openPlanDescription builds
     * its text from it.
     */
    private var currentPlans: List<MembershipPlan> = emptyList()
    /**
     * Shown until server plans arrive, and kept if that load fails or yields nothing usable; their
     * amount is "0", so formatAmount renders it as "¥0" in the plan description.
     */
    private val fallbackPlans = listOf(
        MembershipPlan("vip_30", "月卡", "0", "30天会员权益"),
        MembershipPlan("vip_90", "季度卡", "0", "90天会员权益"),
        MembershipPlan("vip_365", "年卡", "0", "365天会员权益")
    )

    /**
     * Volatile because the main thread writes it and each polling thread reads it on every
     * attempt; every startPayStatusPolling call stores a fresh timestamp, so an older loop sees a
     * mismatch and returns, and onDestroy sets it to 0 to end the current loop.
     */
    @Volatile
    private var pollingSessionId: Long = 0
    /**
     * Non-blank while an order is pending, which makes startPayFlow refuse a new order; it is
     * cleared on payment success, timeout, or a creation or query failure that is not an expired
     * login.
     */
    private var activeOutTradeNo: String = ""
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 5000 ms; onResume starts it and onPause/onDestroy remove it, and it
     * also stops rescheduling once the activity is finishing or destroyed.
     */
    private val memberRefreshRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            loadMemberInfo()
            refreshActiveOrderStatusOnce()
            uiHandler.postDelayed(this, 5000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loggedIn = LoginStore.isLoggedIn(this)
        // Redirects only when not logged in and either the token or the phone is blank; returning
        // right after finish() skips setContentView, so no lateinit view is touched.
        if (!loggedIn && (LoginStore.getToken(this).isBlank() || LoginStore.getPhone(this).isBlank())) {
            startActivity(Intent(this, AccountSecurityActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_member_center)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        nicknameView = findViewById(R.id.member_nickname)
        memberBadge = findViewById(R.id.member_badge)
        levelView = findViewById(R.id.member_level)
        daysLeftView = findViewById(R.id.member_days_left)
        expireAtView = findViewById(R.id.member_expire_at)
        currentPlanText = findViewById(R.id.current_plan_text)
        currentPlanHint = findViewById(R.id.current_plan_hint)

        payPanel = findViewById(R.id.pay_panel)
        payStatusView = findViewById(R.id.pay_status)
        payOrderNoView = findViewById(R.id.pay_order_no)
        payQrImage = findViewById(R.id.pay_qr_image)

        planRecycler = findViewById(R.id.plan_list_recycler)
        planAdapter = MemberPlanAdapter(onPayClick = { plan -> startPayFlow(plan) })
        planRecycler.layoutManager = LinearLayoutManager(this)
        planRecycler.adapter = planAdapter
        // Clears the list's spoken description and installs an empty AccessibilityDelegateCompat,
        // which leaves the recycler with default accessibility behaviour.
        planRecycler.contentDescription = null
        ViewCompat.setAccessibilityDelegate(planRecycler, object : AccessibilityDelegateCompat() {})
        // Fallback plans are shown at once so the list is not empty while loadPlans is still
        // running.
        planAdapter.submit(fallbackPlans)
        currentPlans = fallbackPlans

        createOrderBtn = findViewById(R.id.create_order_btn)
        viewPlansBtn = findViewById(R.id.view_plans_btn)

        recordToggle = findViewById(R.id.record_toggle)
        recordContent = findViewById(R.id.record_content)
        recordArrow = findViewById(R.id.record_arrow)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val nickname = LoginStore.getNickname(this)
        nicknameView.text = if (nickname.isBlank()) "会员用户" else nickname
        levelView.text = LoginStore.getMemberLevel(this)
        daysLeftView.text = "剩余 -- 天"
        expireAtView.text = "到期时间：--"
        currentPlanText.text = "当前套餐：${LoginStore.getMemberLevel(this)}"
        currentPlanHint.text = "价格以服务端套餐为准"

        createOrderBtn.visibility = View.VISIBLE
        // This button opens RedeemCodeActivity rather than creating an order; setActionEnable
        // still disables it during a payment.
        createOrderBtn.text = "兑换码"
        createOrderBtn.contentDescription = "兑换码，双击进入兑换页面"
        createOrderBtn.setOnClickListener {
            startActivity(Intent(this, RedeemCodeActivity::class.java))
        }
        viewPlansBtn.setOnClickListener { openPlanDescription() }
        recordToggle.setOnClickListener { toggleRecordSection() }
        recordToggle.contentDescription = "历史与记录，展开按钮"
        // Replaces the hint assigned a few lines earlier, so that earlier text is never seen.
        currentPlanHint.text = "点击下方套餐可直接续费"

        // Both loads run on their own threads; onResume then posts the refresh runnable at once,
        // which calls loadMemberInfo a second time.
        loadPlans()
        loadMemberInfo()
    }

    override fun onDestroy() {
        uiHandler.removeCallbacks(memberRefreshRunnable)
        super.onDestroy()
        // With the id zeroed, a running poll loop fails its session check and returns without
        // posting further updates.
        pollingSessionId = 0
    }

    override fun onResume() {
        super.onResume()
        // 定时刷新仅在前台运行，onPause 时移除。
        uiHandler.removeCallbacks(memberRefreshRunnable)
        uiHandler.post(memberRefreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(memberRefreshRunnable)
    }

    /**
     * Without a token it shows only cached LoginStore values; otherwise each call starts a new
     * thread that fetches membership status and writes the level and expiry back to LoginStore
     * before updating the views.
     */
    private fun loadMemberInfo() {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) {
            levelView.text = LoginStore.getMemberLevel(this)
            daysLeftView.text = "剩余 -- 天"
            expireAtView.text = "到期时间：--"
            currentPlanText.text = "当前套餐：${LoginStore.getMemberLevel(this)}"
            // On this path the badge is always the ordinary label, whatever level is cached; only
            // the fetched and failure paths use isVipLevel.
            memberBadge.text = "普通会员"
            return
        }

        Thread {
            try {
                val info = ApiClient.fetchMembershipStatus(token)
                runOnUiThread {
                    // A blank server level counts as non-member; the resulting "普通用户" text is
                    // saved to LoginStore, replacing the cached level.
                    val isMember = info.memberLevel.isNotBlank()
                    val levelText = if (isMember) info.memberLevel else "普通用户"
                    if (info.membershipExpiresAt.isNotBlank()) {
                        // Only a non-blank expiry is written, so the cached expiry survives a
                        // blank server value and is used as the fallback just below.
                        LoginStore.setMemberExpiresAt(this, info.membershipExpiresAt)
                    }
                    LoginStore.setMemberLevel(this, levelText)
                    val expiresAt = LoginStore.normalizeMemberExpires(
                        info.membershipExpiresAt.ifBlank { LoginStore.getMemberExpiresAt(this) }
                    )
                    levelView.text = levelText
                    currentPlanText.text = "当前套餐：$levelText"
                    // Prefers the server's positive daysLeft; otherwise derives it from the
                    // expiry, e.g. daysLeft 0 with an expiry 36 hours ahead gives ceil(1.5) =
                    // "2天", and an unparseable expiry gives "--".
                    val daysLeftText = if (info.daysLeft > 0) "${info.daysLeft}天" else formatDaysLeft(expiresAt)
                    daysLeftView.text = "剩余 ${if (daysLeftText == "--") "--" else daysLeftText}"
                    val expireText = if (expiresAt.isBlank()) "--" else formatExpireReadable(expiresAt)
                    expireAtView.text = if (daysLeftText == "--") {
                        "到期时间：$expireText"
                    } else {
                        "到期时间：$expireText（剩余$daysLeftText）"
                    }
                    memberBadge.text = if (isVipLevel(levelText)) "VIP会员" else "普通会员"
                }
            } catch (e: Exception) {
                // Any fetch error ends up in applyMemberInfoFailure on the main thread.
                runOnUiThread { applyMemberInfoFailure(e) }
            }
        }.start()
    }

    private fun applyMemberInfoFailure(e: Exception) {
        // An expired login is handed to SessionNavigator.forceReLogin and the views are left
        // untouched.
        if (handleAuthExpired(e)) return
        val levelText = LoginStore.getMemberLevel(this)
        val expiresAt = LoginStore.normalizeMemberExpires(LoginStore.getMemberExpiresAt(this))
        levelView.text = levelText
        currentPlanText.text = "当前套餐：$levelText"
        val daysLeftText = formatDaysLeft(expiresAt)
        daysLeftView.text = "剩余 ${if (daysLeftText == "--") "--" else daysLeftText}"
        // Here the expiry text is "--" whenever the day count is "--", so an unparseable cached
        // expiry is not shown.
        val expireText = if (daysLeftText == "--") "--" else formatExpireReadable(expiresAt)
        expireAtView.text = if (daysLeftText == "--") {
            "到期时间：$expireText"
        } else {
            "到期时间：$expireText（剩余$daysLeftText）"
        }
        memberBadge.text = if (isVipLevel(levelText)) "VIP会员" else "普通会员"
    }

    private fun startPayFlow(plan: MembershipPlan) {
        val userId = LoginStore.getUserId(this)
        val token = LoginStore.getToken(this)
        // Both a positive user id and a non-blank token are required before any order is created.
        if (userId <= 0 || token.isBlank()) {
            Toast.makeText(this, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show()
            return
        }

        if (activeOutTradeNo.isNotBlank()) {
            // 已有进行中的订单时不再重复下单。
            Toast.makeText(this, "已有待支付订单，请先完成或等待状态更新", Toast.LENGTH_LONG).show()
            return
        }

        // Locks the plan, redeem and description buttons until the order reaches an outcome; every
        // non-auth outcome below turns them back on.
        setActionEnable(false)
        payPanel.visibility = View.VISIBLE
        payStatusView.text = "支付状态：正在创建订单..."
        payOrderNoView.text = "订单号：--"
        payQrImage.visibility = View.GONE

        Thread {
            try {
                val order = ApiClient.createMembershipOrder(plan.planCode, token, "")
                // Stored on the worker thread before the UI update, so the duplicate-order guard
                // and the periodic refresh see the pending order.
                activeOutTradeNo = order.outTradeNo
                runOnUiThread {
                    payStatusView.text = "支付状态：订单已创建，请完成支付"
                    payOrderNoView.text = "订单号：${order.outTradeNo}"
                    val mobileUrl = resolveMobilePayUrl(order.payUrl, order.qr, order.qrImgUrl)
                    val hasPayUrl = mobileUrl.isNotBlank()
                    val hasQr = order.qrImgUrl.isNotBlank()
                    if (hasPayUrl) {
                        // Tries the Alipay app first; if neither intent in openWithAlipay can be
                        // started, the same URL opens in PayH5Activity under the "extra_url"
                        // extra.
                        val opened = openWithAlipay(mobileUrl)
                        if (opened) {
                            Toast.makeText(this, "已拉起支付宝，请完成支付", Toast.LENGTH_SHORT).show()
                        } else {
                            startActivity(Intent(this, PayH5Activity::class.java).putExtra("extra_url", mobileUrl))
                            Toast.makeText(this, "已拉起支付页面，请完成支付", Toast.LENGTH_SHORT).show()
                        }
                    } else if (hasQr) {
                        // 没有支付链接时回退到展示二维码。
                        loadQrImage(order.qrImgUrl)
                    } else {
                        Toast.makeText(this, "未返回支付链接，请稍后重试", Toast.LENGTH_LONG).show()
                    }
                }

                // Polling starts for every created order, whichever payment route was taken,
                // including when neither a link nor a QR image came back.
                startPayStatusPolling(order.outTradeNo, plan)
            } catch (e: Exception) {
                runOnUiThread {
                    // On an expired login this returns before re-enabling the buttons or clearing
                    // activeOutTradeNo.
                    if (handleAuthExpired(e)) return@runOnUiThread
                    setActionEnable(true)
                    activeOutTradeNo = ""
                    payStatusView.text = "支付状态：创建失败"
                    Toast.makeText(this, "创建订单失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun startPayStatusPolling(outTradeNo: String, plan: MembershipPlan) {
        // The current time is used as the session id; a later call overwrites it, so only the
        // newest loop keeps running.
        val sessionId = System.currentTimeMillis()
        pollingSessionId = sessionId
        Thread {
            try {
                // 最多轮询100次，每次间隔3秒（约5分钟）。
                val maxAttempts = 100
                // The first query runs at once and each later one sleeps 3000 ms first, so 100
                // attempts spend 99 × 3 s = 297 s sleeping, plus request time.
                for (attempt in 0 until maxAttempts) {
                    if (pollingSessionId != sessionId) return@Thread
                    if (attempt > 0) Thread.sleep(3000)
                    val status = ApiClient.queryMembershipOrder(
                        LoginStore.getUserId(this),
                        outTradeNo,
                        LoginStore.getToken(this)
                    )
                    val statusText = status.statusText
                    // Checked again after the network call, so a loop replaced during the request
                    // does not overwrite the status label.
                    if (pollingSessionId != sessionId) return@Thread
                    runOnUiThread { payStatusView.text = "支付状态：${mapPayStatusText(statusText)}" }

                    if (status.paid || isPaySuccess(statusText)) {
                        // A failed detail fetch is tolerated: detail becomes null, the label shows
                        // the plain success line and the expiry below ends up empty.
                        val detail = try {
                            ApiClient.fetchMembershipOrderDetail(outTradeNo, LoginStore.getToken(this))
                        } catch (e: Exception) {
                            null
                        }
                        runOnUiThread {
                            // The detail's expiry wins when non-blank and a blank one falls back
                            // to status.membershipExpiresAt; a null detail or null field gives "",
                            // since the elvis operator covers the whole chain.
                            val effectiveExpireAt = detail?.membershipExpiresAtAfter?.ifBlank {
                                status.membershipExpiresAt
                            } ?: ""
                            val paidText = buildPaidStatusText(detail)
                            // 支付成功后停止轮询。
                            payStatusView.text = paidText
                            activeOutTradeNo = ""
                            if (effectiveExpireAt.isNotBlank()) {
                                LoginStore.setMemberExpiresAt(this, effectiveExpireAt)
                            }
                            setActionEnable(true)
                            Toast.makeText(this, "支付成功：${plan.label}", Toast.LENGTH_SHORT).show()
                            // Reloads membership so the new level and expiry appear.
                            loadMemberInfo()
                        }
                        return@Thread
                    }
                }

                // Reached only when all 100 attempts finished without a success and without the
                // session changing.
                runOnUiThread {
                    setActionEnable(true)
                    activeOutTradeNo = ""
                    payStatusView.text = "支付状态：等待支付超时，请重新下单"
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (handleAuthExpired(e)) return@runOnUiThread
                    setActionEnable(true)
                    activeOutTradeNo = ""
                    payStatusView.text = "支付状态：查询失败"
                    Toast.makeText(this, "查询支付状态失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Hides the image, then fetches the Endpoint.map form of the URL with 12 s connect and 15 s
     * read timeouts; a null bitmap or any exception leaves the image hidden with no message.
     */
    private fun loadQrImage(url: String) {
        payQrImage.visibility = View.GONE
        Thread {
            try {
                val connection = URL(Endpoint.map(url)).openConnection()
                connection.connectTimeout = 12000
                connection.readTimeout = 15000
                connection.inputStream.use { input ->
                    val bitmap = BitmapFactory.decodeStream(input)
                    runOnUiThread {
                        if (bitmap != null) {
                            payQrImage.setImageBitmap(bitmap)
                            payQrImage.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }.start()
    }

    private fun toggleRecordSection() {
        recordsExpanded = !recordsExpanded
        // 切换历史记录区域的展开与收起。
        recordContent.visibility = if (recordsExpanded) View.VISIBLE else View.GONE
        recordArrow.text = if (recordsExpanded) "收起" else "展开"
        // Keeps the spoken label in step with the arrow text for screen readers.
        recordToggle.contentDescription = if (recordsExpanded) "历史与记录，收起按钮" else "历史与记录，展开按钮"
    }

    private fun openPlanDescription() {
        val plans = if (currentPlans.isNotEmpty()) currentPlans else fallbackPlans
        val lines = plans.joinToString(separator = "\n") { plan ->
            val amountText = formatAmount(plan.amount)
            val price = if (amountText.isBlank()) "价格待更新" else amountText
            val benefit = plan.description.ifBlank { "会员权益以服务端返回为准" }
            "${plan.label}：$price，$benefit"
        }
        // The text is passed to CommonTextActivity through the "title" and "content" extras.
        val content = "$lines\n\n价格与有效期以服务端套餐与下单返回为准。"
        startActivity(
            Intent(this, CommonTextActivity::class.java)
                .putExtra("title", "套餐说明")
                .putExtra("content", content)
        )
    }

    /**
     * Exact, case-sensitive match on the untrimmed string, whereas mapPayStatusText trims and
     * uppercases; so " paid" is labelled as success there but not counted as paid here unless
     * status.paid is set.
     */
    private fun isPaySuccess(status: String): Boolean {
        return status == "PAID" ||
            status == "SUCCESS" ||
            status == "TRADE_SUCCESS" ||
            status == "PAY_SUCCESS" ||
            status == "PAYED" ||
            status == "1"
    }

    /**
     * Unknown non-blank statuses are shown as received, and a blank one becomes "状态未知".
     */
    private fun mapPayStatusText(raw: String): String {
        val normalized = raw.trim().uppercase(Locale.ROOT)
        return when (normalized) {
            "PAID", "SUCCESS", "TRADE_SUCCESS", "PAY_SUCCESS", "PAYED", "1" -> "支付成功"
            "CREATED" -> "已创建，待支付"
            "PENDING", "PROCESSING" -> "支付处理中"
            "FAILED", "PAY_FAILED" -> "支付失败"
            "CLOSED", "CANCELED", "CANCELLED" -> "订单已关闭"
            else -> if (raw.isBlank()) "状态未知" else raw
        }
    }

    /**
     * Returning true tells callers the re-login screen has taken over and their own error display
     * should be skipped.
     */
    private fun handleAuthExpired(e: Exception): Boolean {
        if (LoginStore.isAuthExpiredMessage(e.message)) {
            SessionNavigator.forceReLogin(this)
            return true
        }
        return false
    }

    /**
     * Only http or https URLs (scheme case ignored) pass through; blank values or any other scheme
     * become "".
     */
    private fun normalizeMobilePayUrl(raw: String): String {
        val url = raw.trim()
        if (url.isBlank()) return ""
        return if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
            url
        } else {
            ""
        }
    }

    /**
     * Order of preference: the qr field, then payUrl with its "/qrCode/img?" path swapped for the
     * transfer path, then qrImgUrl swapped the same way, else payUrl as is, which may be "". A
     * non-blank result means startPayFlow never shows the QR image.
     */
    private fun resolveMobilePayUrl(payUrl: String, qr: String, qrImgUrl: String): String {
        val pay = normalizeMobilePayUrl(payUrl)
        val qrUrl = normalizeMobilePayUrl(qr)
        val img = normalizeMobilePayUrl(qrImgUrl)
        // 优先使用 qr 字段，其次将 payUrl 或 qrImgUrl 中的二维码图片路径转成移动端路径
        if (qrUrl.isNotBlank()) return qrUrl
        if (pay.contains("/qrCode/img?", true)) {
            return pay.replace("/qrCode/img?", "/qrCode/lakala-transfer?", true)
        }
        if (img.contains("/qrCode/img?", true)) {
            return img.replace("/qrCode/img?", "/qrCode/lakala-transfer?", true)
        }
        return pay
    }

    /**
     * Wraps the URL-encoded target in an alipays start URI limited to the Alipay package; if
     * starting it throws, it opens the plain URL in the same package, and returns false only when
     * both attempts throw.
     */
    private fun openWithAlipay(url: String): Boolean {
        val target = url.trim()
        if (target.isBlank()) return false
        return try {
            val alipayUrl = "alipays://platformapi/startapp?appId=20000067&url=" + Uri.encode(target)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(alipayUrl))
            intent.setPackage("com.eg.android.AlipayGphone")
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(intent)
            true
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
                intent.setPackage("com.eg.android.AlipayGphone")
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                startActivity(intent)
                true
            } catch (e2: Exception) {
                false
            }
        }
    }

    /**
     * Only these three controls are toggled; the payment panel keeps its state.
     */
    private fun setActionEnable(enable: Boolean) {
        planAdapter.setActionsEnabled(enable)
        createOrderBtn.isEnabled = enable
        viewPlansBtn.isEnabled = enable
    }

    /**
     * A one-off status check driven by the 5-second refresh, separate from the polling loop.
     */
    private fun refreshActiveOrderStatusOnce() {
        val token = LoginStore.getToken(this)
        if (token.isBlank()) return

        // Falls back to the displayed "订单号：" label, so an order whose polling ended keeps being
        // queried every tick while its number is shown; the "--" placeholder is skipped below.
        val outTradeNo = activeOutTradeNo.ifBlank {
            val labelText = payOrderNoView.text?.toString()?.trim().orEmpty()
            if (labelText.startsWith("订单号：")) labelText.removePrefix("订单号：").trim() else ""
        }
        if (outTradeNo.isBlank() || outTradeNo == "--") return

        Thread {
            try {
                val status = ApiClient.queryMembershipOrder(
                    LoginStore.getUserId(this),
                    outTradeNo,
                    token
                )
                runOnUiThread {
                    val mapped = mapPayStatusText(status.statusText)
                    payStatusView.text = "支付状态：$mapped"
                    // On success it clears the pending order and unlocks the buttons, but leaves
                    // pollingSessionId alone, so a running poll loop continues until it sees the
                    // payment itself.
                    if (status.paid || isPaySuccess(status.statusText)) {
                        activeOutTradeNo = ""
                        setActionEnable(true)
                        if (status.membershipExpiresAt.isNotBlank()) {
                            LoginStore.setMemberExpiresAt(this, status.membershipExpiresAt)
                        }
                        loadMemberInfo()
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Blank or unparseable input gives "--", a time at or before now gives "0天", and a partial day
     * counts as a full day.
     */
    private fun formatDaysLeft(expiresAt: String): String {
        val raw = expiresAt.trim()
        if (raw.isEmpty()) return "--"
        val now = System.currentTimeMillis()
        val expiryMillis = parseExpireToMillis(raw)
        if (expiryMillis <= 0) return "--"
        val diff = expiryMillis - now
        if (diff <= 0) return "0天"
        // Example: 25 hours left is 25/24 ≈ 1.04 days, which ceil rounds up to "2天".
        val days = ceil(diff / (24.0 * 60 * 60 * 1000.0)).toInt()
        return "${days}天"
    }

    /**
     * Lowercases before matching, so "VIP" counts; the exclusion words are checked first, so
     * "normal vip" is not VIP, and a blank level is never VIP.
     */
    private fun isVipLevel(level: String): Boolean {
        val text = level.trim().lowercase(Locale.ROOT)
        if (text.isBlank()) return false
        if (text.contains("normal") || text.contains("普通") || text.contains("regular")) return false
        return text.contains("vip") || text.contains("月卡") || text.contains("季") || text.contains("年卡")
    }

    /**
     * Adds "¥" unless it is already there; a blank amount returns "" so callers can show their own
     * text.
     */
    private fun formatAmount(amount: String): String {
        val trimmed = amount.trim()
        if (trimmed.isBlank()) return ""
        return if (trimmed.startsWith("¥")) trimmed else "¥$trimmed"
    }

    /**
     * The fallback plans stay when the server list is empty, every plan is disabled, or the call
     * throws.
     */
    private fun loadPlans() {
        Thread {
            try {
                val plans = ApiClient.fetchMembershipPlans()
                if (plans.isEmpty()) return@Thread
                // "disabled" is compared ignoring case; any other status, including blank, keeps
                // the plan.
                val enabledPlans = plans.filter { !it.status.equals("disabled", true) }
                if (enabledPlans.isEmpty()) return@Thread
                val mapped = enabledPlans.map { plan ->
                    toMembershipPlan(plan)
                }
                runOnUiThread {
                    currentPlans = mapped
                    planAdapter.submit(mapped)
                }
            } catch (e: Exception) {
                // 保持兜底套餐展示
            }
        }.start()
    }

    /**
     * 将服务端套餐转换为卡片展示用的套餐，描述中包含天数、会员类型、限购与叠加信息。
     */
    private fun toMembershipPlan(plan: ApiClient.MembershipPlanResult): MembershipPlan {
        // A server title wins; otherwise days pick a name, e.g. 30 → 月卡, 90 → 季度卡, 365 → 年卡, 45 →
        // 会员套餐.
        val title = when {
            plan.title.isNotBlank() -> plan.title
            plan.days in 28..31 -> "月卡"
            plan.days in 88..92 -> "季度卡"
            plan.days >= 360 -> "年卡"
            else -> "会员套餐"
        }

        // Example: 30 days, member type "VIP", once_per_user and stacking allowed give "30天 · VIP
        // · 每人限购1次 · 支持叠加".
        val segments = mutableListOf<String>()
        if (plan.days > 0) {
            segments.add("${plan.days}天")
        }
        if (plan.memberType.isNotBlank()) {
            segments.add(plan.memberType)
        }

        // count_per_user with a count of 0 or less, and any other mode, add no limit text.
        when (plan.purchaseLimitMode) {
            "once_per_user" -> segments.add("每人限购1次")
            "count_per_user" -> {
                if (plan.purchaseLimitCount > 0) {
                    segments.add("每人限购${plan.purchaseLimitCount}次")
                }
            }
            else -> Unit
        }
        if (plan.allowStack) {
            segments.add("支持叠加")
        }

        return MembershipPlan(
            planCode = plan.planCode,
            label = title,
            amount = plan.amount,
            description = segments.joinToString(" · "),
            rawLimitMode = plan.purchaseLimitMode,
            rawLimitCount = plan.purchaseLimitCount,
            allowStack = plan.allowStack,
            planGroup = plan.planGroup
        )
    }

    /**
     * Builds multi-line status text; a non-blank expiry is shown formatted, and the paid time is
     * shown as received only when the expiry is missing.
     */
    private fun buildPaidStatusText(detail: ApiClient.MembershipOrderDetailResult?): String {
        if (detail == null) return "支付状态：支付成功"
        val lines = mutableListOf("支付状态：支付成功")
        if (detail.title.isNotBlank()) {
            lines.add("套餐：${detail.title}")
        }
        if (detail.days > 0) {
            lines.add("到账天数：${detail.days}天")
        }
        val expireAfter = detail.membershipExpiresAtAfter
        if (!expireAfter.isNullOrBlank()) {
            lines.add("到期时间：${formatExpireReadable(expireAfter)}")
        } else if (detail.paidAt.isNotBlank()) {
            lines.add("支付时间：${detail.paidAt}")
        }
        return lines.joinToString("\n")
    }

    /**
     * Numbers above 10_000_000_000 are taken as milliseconds, those above 1_000_000_000 as seconds
     * (×1000), and 1 to 5000 as days from now (30 → now + 30 days); other numbers and unmatched
     * text return 0, which callers treat as unknown.
     */
    private fun parseExpireToMillis(raw: String): Long {
        val numeric = raw.toLongOrNull()
        if (numeric != null) {
            return when {
                numeric > 10_000_000_000L -> numeric
                numeric > 1_000_000_000L -> numeric * 1000L
                numeric in 1..5000 -> System.currentTimeMillis() + numeric * 24L * 60 * 60 * 1000
                else -> 0L
            }
        }

        // Tried in order and the first successful parse wins; the more specific patterns come
        // first because a date-only string fails them and only then matches the last one.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
        )
        for (pattern in patterns) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                // Patterns with X or a literal 'Z' are parsed in UTC; the rest use the device's
                // default time zone.
                if (pattern.contains("X") || pattern.endsWith("'Z'")) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                val date = sdf.parse(raw)
                if (date != null) return date.time
            } catch (e: Exception) {
            }
        }
        return 0L
    }

    /**
     * Unparseable input is returned unchanged; otherwise the formatter uses Chinese locale symbols
     * and the device's default time zone.
     */
    private fun formatExpireReadable(raw: String): String {
        val expiryMillis = parseExpireToMillis(raw)
        if (expiryMillis <= 0L) return raw
        return try {
            val formatter = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA)
            formatter.format(Date(expiryMillis))
        } catch (e: Exception) {
            raw
        }
    }
}
