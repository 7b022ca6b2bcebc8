/*
 * Stand-in server (not the real backend): an in-process okhttp3 MockWebServer that answers for every
 * outside host the app talks to. It starts on a free loopback port and sets the `quotes.endpoint`
 * system property, so the app requests `https://HOST/path` as `{endpoint}/HOST/path`. Requests are
 * routed on the first path segment (the original host) to the route handlers listed below.
 */
package standin

import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One area of the stand-in: answers a request for [host] and [path], or null when not its own. */
interface Route {
    fun handle(host: String, path: String, request: RecordedRequest): MockResponse?
}

/** The sockets a socket route opened, and those it still holds, by user id. */
class SocketLog {
    private val opened = CopyOnWriteArrayList<Int>()
    private val open = ConcurrentHashMap<WebSocket, Int>()

    fun opened(webSocket: WebSocket, userId: Int) {
        opened.add(userId)
        open[webSocket] = userId
    }

    fun closed(webSocket: WebSocket) {
        open.remove(webSocket)
    }

    fun openedBy(userId: Int): Int = opened.count { it == userId }

    fun openFor(userId: Int): Int = open.values.count { it == userId }
}

object StandinServer {
    private var server: MockWebServer? = null

    /** The areas in the order they are asked. */
    private val routes: List<Route> = listOf(
        PluginHostRoutes, MarketDataRoutes, SinaFundRoutes, EastmoneyMarginRoutes,
        WatchlistRoutes,
        TencentQuoteRoutes, QuoteStreamSocket,
        BillingRoutes,
        Accounts, PushSocket,
        KlineRoutes, StockDetailRoutes,
        QuantRoutes,
        DragonTigerRoutes, StrategyRoutes,
        MarketListRoutes, StockPools, PoolSocket,
    )

    /**
     * Starts the server once per process and points `quotes.endpoint` at it. The device keystore
     * stand-in ([DeviceKeyStore]) is put in place with it, since the app's login store needs one.
     */
    @Synchronized
    fun start(): String {
        DeviceKeyStore.install()
        val running = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = route(request)
            }
            it.start(java.net.InetAddress.getLoopbackAddress(), 0)
            server = it
        }
        val endpoint = "http://127.0.0.1:${running.port}"
        System.setProperty("quotes.endpoint", endpoint)
        return endpoint
    }

    private fun route(request: RecordedRequest): MockResponse {
        val target = request.path.orEmpty().removePrefix("/")
        val host = target.substringBefore('/').substringBefore('?')
        val path = "/" + target.substringAfter('/', "")
        return try {
            routes.firstNotNullOfOrNull { it.handle(host, path, request) }
                ?: json(404, JSONObject().put("code", 404).put("msg", "stand-in: no route for $host$path"))
        } catch (e: Exception) {
            json(500, JSONObject().put("code", 500).put("msg", e.message ?: e.toString()))
        }
    }

    fun json(status: Int, body: Any): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    fun text(status: Int, body: String, contentType: String = "text/plain; charset=utf-8"): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", contentType).setBody(body)
}
