/*
 * Stand-in stock pool socket (not the real push server): replaces wss://push.example/ws/private.
 * It takes the market push access token the backend issued; on the client's
 * `001,{"period":"real","poolTypes":[key]}` it sends `005,{"dataType":"pool","poolType":key,"data":[…]}`
 * with the pool of the latest session (StockPools), and answers the `003` heartbeat. [sockets] logs
 * the sockets it opens and closes.
 */
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object PoolSocket : Route {
    val sockets = SocketLog()

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "push.example" || path.substringBefore('?') != "/ws/private") return null
        val user = Accounts.userForPushToken(request.requestUrl?.queryParameter("access_token")) ?: return Accounts.unauthorized()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = sockets.opened(webSocket, user.id)

            override fun onMessage(webSocket: WebSocket, text: String) {
                val body = runCatching { JSONObject(text.substringAfter(',')) }.getOrDefault(JSONObject())
                when (text.substringBefore(',')) {
                    "001" -> {
                        val keys = body.optJSONArray("poolTypes") ?: JSONArray()
                        for (i in 0 until keys.length()) {
                            val key = keys.optString(i)
                            val pool = StockPools.pool(key, Market.tradingDay()).orEmpty()
                            webSocket.send("005," + JSONObject().put("dataType", "pool").put("poolType", key).put("data", JSONArray(pool)))
                        }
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
