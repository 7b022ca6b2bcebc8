/*
 * Stand-in private push socket (not the real push server): replaces wss://quotes-push.example/ws/private.
 * Frames are "<code>,<json>": it answers the client's 002 auth and 003 heartbeat, sends the 006 code
 * table built from [Market.securities] after auth, delivers 008 notices that a test queues with
 * [PushSocket.queueNotice], and records the client's 009 acks and read receipts in [PushSocket.acks].
 * [PushSocket.sockets] logs the sockets it opens and closes.
 */
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object PushSocket : Route {
    /** Every 009 frame received, with the sender's `userId` added. */
    val acks = CopyOnWriteArrayList<JSONObject>()
    private val queued = ConcurrentHashMap<Int, MutableList<JSONObject>>()
    private val authed = ConcurrentHashMap<Int, WebSocket>()
    val sockets = SocketLog()

    /** Queues a notice for the user of [phone]; it is sent at once when the user's socket is authed. */
    fun queueNotice(phone: String, notice: JSONObject) {
        val user = Accounts.user(phone) ?: error("no user $phone")
        synchronized(queued) { queued.getOrPut(user.id) { mutableListOf() }.add(notice) }
        authed[user.id]?.let { flush(user.id, it) }
    }

    fun isConnected(phone: String): Boolean = Accounts.user(phone)?.let { authed.containsKey(it.id) } ?: false

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "quotes-push.example" || path.substringBefore('?') != "/ws/private") return null
        val url = request.requestUrl
        val user = Accounts.userForPushToken(url?.queryParameter("access_token")) ?: return Accounts.unauthorized()
        return MockResponse().withWebSocketUpgrade(listener(user, url?.queryParameter("symbols") == "1"))
    }

    private fun listener(user: User, sendSymbols: Boolean) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = sockets.opened(webSocket, user.id)

        override fun onMessage(webSocket: WebSocket, text: String) {
            val code = text.substringBefore(',')
            val body = runCatching { JSONObject(text.substringAfter(',')) }.getOrDefault(JSONObject())
            when (code) {
                "002" -> {
                    if (Accounts.userForPushToken(body.optString("accessToken"))?.id != user.id) {
                        webSocket.send("002," + JSONObject().put("code", 401).put("msg", "token invalid"))
                        webSocket.close(4001, "auth failed")
                        return
                    }
                    webSocket.send("002," + JSONObject().put("code", 0).put("msg", "ok"))
                    if (sendSymbols) webSocket.send("006,${codeTable()}")
                    authed[user.id] = webSocket
                    flush(user.id, webSocket)
                }
                "003" -> webSocket.send("003," + JSONObject().put("ts", System.currentTimeMillis()))
                "009" -> acks.add(body.put("userId", user.id))
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.closed(webSocket)
            authed.remove(user.id, webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.closed(webSocket)
            authed.remove(user.id, webSocket)
        }
    }

    private fun flush(userId: Int, webSocket: WebSocket) {
        val notices = synchronized(queued) { queued.remove(userId).orEmpty() }
        notices.forEach { webSocket.send("008,$it") }
    }

    /**
     * The full code table in the shape of MarketSymbolRepository.applyPush: securities with digit
     * codes grouped as stockHS, stockKC (科创板), stockHK, indexHS, indexBJ, fundETF and fundAll.
     */
    private fun codeTable(): JSONObject {
        val data = JSONObject()
        var count = 0
        for (security in Market.securities) {
            if (!security.digits.all(Char::isDigit)) continue
            val group = when {
                security.kind == "stock" && security.market == "hk" -> "stockHK"
                security.kind == "stock" && security.digits.startsWith("688") -> "stockKC"
                security.kind == "stock" && security.market in setOf("sh", "sz", "bj") -> "stockHS"
                security.kind == "index" -> if (security.market == "bj") "indexBJ" else "indexHS"
                security.kind == "etf" -> "fundETF"
                security.kind == "fund" -> "fundAll"
                else -> continue
            }
            val array = data.optJSONArray(group) ?: JSONArray().also { data.put(group, it) }
            array.put(JSONObject().put("dm", security.digits).put("mc", security.name).put("jys", security.market))
            count++
        }
        val hash = MessageDigest.getInstance("SHA-1").digest(data.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("type", "full").put("seq", 1).put("hash", hash).put("count", count)
            .put("updated_at", LocalDate.now().toString()).put("data", data)
    }
}
