/*
 * Stand-in for Tencent's public batch quote text (not the real qt.gtimg.cn): answers
 * `qt.gtimg.cn/q=sh000001,hkHSI,usDJI,…` in Tencent's GBK `v_<symbol>="f0~f1~…";` lines, computed
 * from the stand-in market's latest bar (Market.kt). A symbol it doesn't know gets
 * `v_pv_none_match="1";`, as Tencent answers.
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.nio.charset.Charset
import java.time.format.DateTimeFormatter

object TencentQuoteRoutes : Route {
    /** Tencent symbols whose code differs from the stand-in market's. */
    private val aliases = mapOf("usINX" to "SPX.us")
    private val marketIds = mapOf("sh" to "1", "sz" to "51", "bj" to "62", "hk" to "100", "us" to "200")

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "qt.gtimg.cn") return null
        val query = request.requestUrl?.queryParameter("q") ?: path.substringAfter("/q=", "")
        val body = query.split(',').filter { it.isNotBlank() }.joinToString("") { line(it.trim()) }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=GBK")
            .setBody(Buffer().write(body.toByteArray(Charset.forName("GBK"))))
    }

    private fun line(symbol: String): String {
        val prefix = symbol.take(2).lowercase()
        val security = Market.find(aliases[symbol] ?: "${symbol.drop(2)}.$prefix")?.takeIf { prefix in marketIds }
        val bar = security?.let { Market.quote(it.code) } ?: return "v_pv_none_match=\"1\";\n"
        val fields = MutableList(50) { "" }
        fun money(value: Double) = "%.2f".format(value)
        fields[0] = marketIds.getValue(prefix)
        fields[1] = security.name
        fields[2] = security.digits
        fields[3] = money(bar.close)
        fields[4] = money(bar.prevClose)
        fields[5] = money(bar.open)
        fields[6] = (bar.volume / 100).toLong().toString()
        fields[30] = bar.date.format(DateTimeFormatter.BASIC_ISO_DATE) + "150000"
        fields[31] = money(bar.change)
        fields[32] = money(bar.changePct)
        fields[33] = money(bar.high)
        fields[34] = money(bar.low)
        fields[37] = money(bar.amount / 1e4)
        return "v_$symbol=\"${fields.joinToString("~")}\";\n"
    }
}
