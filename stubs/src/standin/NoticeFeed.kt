/*
 * Stand-in for the notices the backend pushes (not the real push service): builds the 008 notices
 * the private push socket (PushSocket.kt) delivers — plain notices for the message center and
 * `biz_type=strategy_update` notices for the strategy pools (备选池 / 量化) with the stock's figures
 * from the stand-in market — and queues them for a user. Only a test's own Kotlin call queues one.
 */
package standin

import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

object NoticeFeed {
    private val nextId = AtomicLong(9000)
    private val clock = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Queues a notice for [phone] and returns it. Each notice gets the next id (`notice_no` N<id>)
     * and a creation time one second after the one before, so later notices sort first.
     */
    fun message(phone: String, title: String, content: String, bizType: String = "", targetMode: String = "all", level: String = "info"): JSONObject {
        val id = nextId.incrementAndGet()
        val notice = JSONObject().put("notice_id", id).put("notice_no", "N$id").put("type", "notice").put("biz_type", bizType)
            .put("title", title).put("content", content).put("level", level).put("target_mode", targetMode)
            .put("status", "sent").put("created_at", LocalDateTime.now().plusSeconds(id).format(clock)).put("need_ack", true)
        PushSocket.queueNotice(phone, notice)
        return notice
    }

    /**
     * Queues a strategy-pool update for [code] in [poolType] (`candidate` or `quant`); [operation] is
     * 调入 or 调出. The focus range is the latest close ±2%, take-profit +10% and stop-loss −5%.
     */
    fun strategyUpdate(phone: String, poolType: String, code: String, operation: String = "调入"): JSONObject {
        val security = Market.find(code) ?: error("no security $code")
        val close = Market.quote(security.code)?.close ?: error("no quote $code")
        val content = JSONObject().put("pool_type", poolType).put("operation_type", operation)
            .put("stock_name", security.name).put("stock_code", security.digits)
            .put("market", mapOf("sh" to "沪市", "sz" to "深市", "bj" to "北交所").getValue(security.market))
            .put("position_advice", "三成仓")
            .put("focus_range", "${Market.round2(close * 0.98)}-${Market.round2(close * 1.02)}")
            .put("take_profit", Market.round2(close * 1.1)).put("stop_loss", Market.round2(close * 0.95))
            .put("concept_sector", security.concepts.joinToString("、").ifBlank { security.industry })
            .put("reason", "${security.industry}板块走强")
        return message(phone, "${if (poolType == "quant") "量化股池" else "备选池"}${operation} ${security.name}", content.toString(), "strategy_update")
    }
}
