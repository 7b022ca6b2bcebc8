/*
 * Stand-ins for two public sources the app falls back to (not the real services): Sina's fund
 * net-value text (hq.sinajs.cn/list=f_<code>, GBK) and Eastmoney's margin-trading report
 * (datacenter-web.eastmoney.com/api/data/v1/get, reportName RPTA_WEB_RZRQ_GGMX), both computed
 * from the stand-in market.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.Charset

/** `var hq_str_f_<code>="name,unit NAV,accumulated NAV,previous NAV,date,scale (亿元)";` per fund or ETF; blank when unknown. */
object SinaFundRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "hq.sinajs.cn" || !path.startsWith("/list=")) return null
        val codes = path.removePrefix("/list=").split(',')
        if (codes.any { !it.startsWith("f_") }) return null
        val text = codes.joinToString("\n") { item ->
            val digits = item.removePrefix("f_")
            val fund = Market.find(digits)?.takeIf { it.kind == "fund" || it.kind == "etf" }
            val bar = fund?.let { Market.quote(it.code) }
            val fields = if (fund == null || bar == null) "" else listOf(
                fund.name, "%.4f".format(bar.close), "%.4f".format(bar.close + fund.base * 0.1), "%.4f".format(bar.prevClose),
                bar.date.toString(), "%.4f".format(fund.shares * bar.close / 1e8),
            ).joinToString(",")
            "var hq_str_f_$digits=\"$fields\";"
        }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/javascript; charset=GBK")
            .setBody(Buffer().writeString(text, Charset.forName("GBK")))
    }
}

/** The margin-trading report of one A-share stock (filter `(SCODE="<6 digits>")`), newest first. */
object EastmoneyMarginRoutes : Route {
    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        if (host != "datacenter-web.eastmoney.com" || !path.startsWith("/api/data/v1/get") ||
            url.queryParameter("reportName") != "RPTA_WEB_RZRQ_GGMX"
        ) return null
        val digits = Regex("SCODE=\"(\\d{6})\"").find(url.queryParameter("filter").orEmpty())?.groupValues?.get(1).orEmpty()
        val stock = Market.securities.firstOrNull { it.digits == digits && MarketFigures.isAShare(it) }
        val pageSize = url.queryParameter("pageSize")?.toIntOrNull() ?: 50
        // Only the last 60 bars feed the report, so no more than 60 rows come back whatever
        // pageSize asks for, unlike the real report, whose history runs much further back;
        // pageNumber is ignored and pages stays 1.
        val days = stock?.let { MarketFigures.marginDays(it, pageSize) }.orEmpty()
            .let { if (url.queryParameter("sortTypes") == "1") it.reversed() else it }
        if (stock == null || days.isEmpty()) {
            return StandinServer.json(200, JSONObject().put("version", JSONObject.NULL).put("result", JSONObject.NULL)
                .put("success", false).put("message", "返回数据为空").put("code", 9201))
        }
        val data = JSONArray(days.map {
            JSONObject().put("DATE", "${it.date} 00:00:00").put("SCODE", stock.digits).put("SECNAME", stock.name)
                .put("RZYE", Math.round(it.financingBalance)).put("RZMRE", Math.round(it.financingBought))
                .put("RZCHE", Math.round(it.financingRepaid)).put("RZJME", Math.round(it.financingNet))
                .put("RQYE", Math.round(it.shortBalance)).put("RQYL", it.shortShares).put("RQMCL", it.shortSold)
                .put("RQCHL", it.shortRepaid).put("RQJMG", it.shortSold - it.shortRepaid).put("RZRQYE", Math.round(it.total))
                .put("RZYEZB", Market.round2(it.financingShare)).put("SPJ", it.close)
        })
        return StandinServer.json(200, JSONObject().put("version", "stand-in")
            .put("result", JSONObject().put("pages", 1).put("data", data).put("count", days.size))
            .put("success", true).put("message", "ok").put("code", 0))
    }
}
