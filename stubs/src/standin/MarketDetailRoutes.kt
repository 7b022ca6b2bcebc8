/*
 * Stand-in for the backend's quote detail (not real data): `GET /api/v1/market/detail?code=` on
 * app.market-data.example, computed from the stand-in market's latest bar, in the shape
 * ApiClient.fetchMarketDetail reads (`realtime`, `fiveLevel`, `extraRows`).
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object MarketDetailRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "app.market-data.example" || path.substringBefore('?') != "/api/v1/market/detail") return null
        val code = request.requestUrl?.queryParameter("code").orEmpty()
        val security = Market.find(code.lowercase(Locale.ROOT))
        val bar = Market.quote(code.lowercase(Locale.ROOT))
        if (security == null || bar == null) {
            return StandinServer.json(404, JSONObject().put("code", 404).put("msg", "未找到证券 $code"))
        }
        fun f(value: Double) = String.format(Locale.US, "%.2f", value)
        val realtime = JSONObject()
            .put("p", f(bar.close)).put("ud", f(bar.change)).put("pc", f(bar.changePct))
            .put("o", f(bar.open)).put("h", f(bar.high)).put("l", f(bar.low)).put("yc", f(bar.prevClose))
            .put("v", f(bar.volume / 100)).put("cje", f(bar.amount))
            .put("zf", f((bar.high - bar.low) / bar.prevClose * 100))
        if (security.kind != "index") realtime.put("hs", f(bar.volume / security.shares * 100))
        val tick = if (bar.close < 10) 0.01 else 0.05
        val fiveLevel = JSONObject()
        for (level in 1..5) {
            fiveLevel.put("b$level", f(bar.close - tick * level)).put("s$level", f(bar.close + tick * level))
            fiveLevel.put("bv$level", ((bar.volume / 4000 / level).toLong() * 100).toString())
            fiveLevel.put("sv$level", ((bar.volume / 5000 / level).toLong() * 100).toString())
        }
        val extraRows = JSONArray()
        if (security.kind != "index") {
            extraRows.put(JSONObject().put("title", "总市值").put("subtitle", String.format(Locale.US, "%.2f亿", bar.close * security.shares / 1e8)))
        }
        val data = JSONObject().put("marketType", "${security.market}_${security.kind}").put("realtime", realtime)
            .put("fiveLevel", fiveLevel).put("extraRows", extraRows)
        return StandinServer.json(200, JSONObject().put("code", 0).put("msg", "ok").put("data", data))
    }
}
