/*
 * Stand-in quote stream socket (not the real stream server): replaces wss://stream.example/ws/private.
 * Frames are "<code>,<json>": on a 001 subscription it records the subscriptions and answers with
 * the stand-in market's quotes, stocks as one 005 frame (`quotes` keyed by code) and indices as one
 * 007 frame (`data` array); 003 heartbeats are answered. [sockets] logs the sockets it opens and
 * closes.
 */
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object QuoteStreamSocket : Route {
    /** Every subscription received (`{market, type, code}`), with the subscriber's `userId` added. */
    val subscriptions = CopyOnWriteArrayList<JSONObject>()
    val sockets = SocketLog()

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "stream.example" || path.substringBefore('?') != "/ws/private") return null
        val user = Accounts.userForPushToken(request.requestUrl?.queryParameter("access_token")) ?: return Accounts.unauthorized()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = sockets.opened(webSocket, user.id)

            override fun onMessage(webSocket: WebSocket, text: String) {
                when (text.substringBefore(',')) {
                    "001" -> {
                        val subs = runCatching { JSONObject(text.substringAfter(',')).optJSONArray("subs") }.getOrNull() ?: JSONArray()
                        val stocks = JSONObject()
                        val indices = JSONArray()
                        for (i in 0 until subs.length()) {
                            val sub = subs.optJSONObject(i) ?: continue
                            subscriptions.add(JSONObject(sub.toString()).put("userId", user.id))
                            val market = sub.optString("market").lowercase()
                            val security = Market.find("${sub.optString("code")}.$market") ?: continue
                            val bar = Market.quote(security.code) ?: continue
                            val quote = JSONObject().put("p", bar.close).put("ud", Market.round2(bar.change)).put("pc", Market.round2(bar.changePct))
                                .put("t", "${bar.date} 15:00:00")
                            if (sub.optString("type") == "index") indices.put(quote.put("dm", security.digits).put("jys", market))
                            else stocks.put(security.digits, quote.put("code", security.digits).put("exchange", market))
                        }
                        if (stocks.length() > 0) webSocket.send("005," + JSONObject().put("dataType", "stock").put("quotes", stocks))
                        if (indices.length() > 0) webSocket.send("007," + JSONObject().put("dataType", "index").put("data", indices))
                    }
                    "003" -> webSocket.send("003," + JSONObject().put("ts", System.currentTimeMillis()))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.closed(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = sockets.closed(webSocket)
        })
    }
}
