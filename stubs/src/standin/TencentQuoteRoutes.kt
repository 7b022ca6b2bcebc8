/*
 * Stand-in for Tencent's public batch quotes (not Tencent): `qt.gtimg.cn/q=sh000001,sz399001,...`
 * answered from the stand-in market in Tencent's text format, GBK-encoded: one line per symbol,
 * `v_sh000001="1~上证指数~000001~price~prevClose~open~...";` (unknown symbols `v_pv_none_match="1";`).
 */
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.nio.charset.Charset
import java.time.format.DateTimeFormatter
import java.util.Locale

object TencentQuoteRoutes : Route {
    private val marketIds = mapOf("sh" to "1", "sz" to "51", "bj" to "62", "hk" to "100", "us" to "200")

    /** Tencent symbols whose code differs from the stand-in market's. */
    private val aliases = mapOf("usINX" to "SPX.us")

    override fun handle(host: String, path: String, request: RecordedRequest): MockResponse? {
        if (host != "qt.gtimg.cn" || !path.startsWith("/q=")) return null
        val body = path.removePrefix("/q=").substringBefore('&').split(',').filter { it.isNotBlank() }.joinToString("") { symbol ->
            val market = symbol.take(2).lowercase()
            val security = Market.find(aliases[symbol] ?: "${symbol.drop(2)}.$market")?.takeIf { it.market == market }
            val bar = security?.let { Market.quote(it.code) }
            if (security == null || bar == null) "v_pv_none_match=\"1\";\n" else "v_$symbol=\"${fields(security, bar).joinToString("~")}\";\n"
        }
        val gbk = Charset.forName("GBK")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=GBK").setBody(Buffer().writeString(body, gbk))
    }

    /** Tencent's field order: 3 price, 4 previous close, 5 open, 6 volume (lots), 30 time, 31 change, 32 change %, 33 high, 34 low, 37 amount (万). */
    private fun fields(security: Security, bar: Bar): List<String> {
        fun f(value: Double) = String.format(Locale.ROOT, "%.2f", value)
        val lots = (bar.volume / 100).toLong().toString()
        // Only the fields set below are filled and the rest stay empty, whereas Tencent also fills
        // others, such as the five bid and ask levels.
        val values = MutableList(50) { "" }
        values[0] = marketIds[security.market].orEmpty()
        values[1] = security.name
        values[2] = security.digits
        values[3] = f(bar.close)
        values[4] = f(bar.prevClose)
        values[5] = f(bar.open)
        values[6] = lots
        values[30] = bar.date.format(DateTimeFormatter.BASIC_ISO_DATE) + "150000"
        values[31] = f(bar.change)
        values[32] = f(bar.changePct)
        values[33] = f(bar.high)
        values[34] = f(bar.low)
        values[35] = "${f(bar.close)}/$lots/${bar.amount.toLong()}"
        values[36] = lots
        values[37] = f(bar.amount / 10_000)
        return values
    }
}
