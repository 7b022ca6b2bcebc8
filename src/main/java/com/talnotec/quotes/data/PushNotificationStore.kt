/*
 * Stores push notifications as one JSON array string in private SharedPreferences and builds a
 * strategy-pool view from them. Every change takes the lock, loads the whole list, edits it in
 * memory, sorts it newest first and writes the whole array back. Incoming payloads go through
 * parseIncoming and accept snake_case or camelCase keys. Stored records are written with
 * snake_case keys only. buildStrategyPool replays the strategy_update notifications from oldest to
 * newest, so the latest add or remove for each stock code decides whether that code is in the
 * pool.
 */
package com.talnotec.quotes.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object PushNotificationStore {
    private const val PREFS = "push_notifications"
    private const val KEY_ITEMS = "items_json"
    /**
     * Serializes each load-edit-save sequence below; load on its own does not take it.
     */
    private val lock = Any()

    /**
     * A missing key reads as "[]", and parseArray turns any unreadable stored text into an empty
     * list rather than throwing.
     */
    fun load(context: Context): List<PushNotificationItem> {
        val raw = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "[]")
        return parseArray(raw.orEmpty())
    }

    /**
     * Returns the list as re-read after the write, which is sorted and holds at most 300 items.
     */
    fun upsert(context: Context, item: PushNotificationItem): List<PushNotificationItem> {
        return synchronized(lock) {
            val current = load(context).toMutableList()
            // An item with noticeId 0 and a blank noticeNo can match nothing, so it is always
            // appended as a new entry.
            val index = current.indexOfFirst {
                (item.noticeId > 0 && it.noticeId == item.noticeId) ||
                    (item.noticeNo.isNotBlank() && it.noticeNo == item.noticeNo)
            }
            if (index >= 0) {
                // Keep acked/read flags once they have been set on the stored copy.
                val old = current[index]
                current[index] = item.copy(
                    isAcked = old.isAcked || item.isAcked,
                    isRead = old.isRead || item.isRead
                )
            } else {
                current.add(item)
            }
            // The cap is applied after sorting newest first, so the 301st and older entries by
            // timestamp string are dropped.
            save(context, sortItems(current).take(300))
            // This reread sees the new data because SharedPreferences.apply updates the in-memory
            // map at once and writes to disk in the background.
            load(context)
        }
    }

    /**
     * Sets only the ack flag; updateFlag ORs the flags, so an existing read flag is never cleared.
     */
    fun markAcked(context: Context, noticeId: Long, noticeNo: String): PushNotificationItem? {
        return updateFlag(context, noticeId, noticeNo, ack = true, read = false)
    }

    fun markRead(context: Context, noticeId: Long, noticeNo: String): PushNotificationItem? {
        return updateFlag(context, noticeId, noticeNo, ack = false, read = true)
    }

    /**
     * Matching items are kept and relabelled as cancelled rather than removed. The store is
     * rewritten even when nothing matched, and no 300-item cap is applied here.
     */
    fun cancel(context: Context, noticeId: Long, noticeNo: String): List<PushNotificationItem> {
        return synchronized(lock) {
            val next = load(context).map {
                if (matches(it, noticeId, noticeNo)) it.copy(type = "notice_cancel", status = "cancelled") else it
            }
            save(context, sortItems(next))
            load(context)
        }
    }

    /**
     * Returns false and skips the write when no item matched; otherwise it removes every match.
     */
    fun delete(context: Context, noticeId: Long, noticeNo: String): Boolean {
        return synchronized(lock) {
            val current = load(context)
            val next = current.filterNot { matches(it, noticeId, noticeNo) }
            if (next.size == current.size) {
                false
            } else {
                save(context, sortItems(next))
                true
            }
        }
    }

    /**
     * Returns the number of removed items and writes only when that number is above zero.
     */
    fun deleteWhere(context: Context, predicate: (PushNotificationItem) -> Boolean): Int {
        return synchronized(lock) {
            val current = load(context)
            val next = current.filterNot(predicate)
            val deleted = current.size - next.size
            if (deleted > 0) {
                save(context, sortItems(next))
            }
            deleted
        }
    }

    /**
     * Returns the current pool for one pool type, keyed by lowercased stock code and sorted by
     * push time.
     */
    fun buildStrategyPool(context: Context, poolType: String): List<StrategyPoolPushItem> {
        val targetPoolType = normalizePoolType(poolType)
        val itemsByCode = LinkedHashMap<String, StrategyPoolPushItem>()
        // load yields newest first, and asReversed walks oldest first. For example, an add for
        // 600000.sh followed later by a remove leaves that code out of the result.
        load(context)
            .asReversed()
            .filter {
                // Cancelled or expired notifications are skipped entirely, so a cancelled remove
                // cannot take a stock out of the pool.
                it.bizType.lowercase() == "strategy_update" &&
                    it.status.lowercase() != "cancelled" &&
                    it.status.lowercase() != "expired"
            }
            .forEach { notification ->
                val item = parseStrategyItem(notification) ?: return@forEach
                if (item.poolType != targetPoolType) return@forEach
                val key = item.standardCode.lowercase()
                if (item.operationType == "remove") {
                    itemsByCode.remove(key)
                } else {
                    itemsByCode[key] = item
                }
            }
        // pushTime is compared as a string, descending, and ties fall back to the code in
        // ascending order.
        return itemsByCode.values.sortedWith(
            compareByDescending<StrategyPoolPushItem> { it.pushTime }
                .thenBy { it.standardCode }
        )
    }

    /**
     * This is the same bizType check that parseStrategyItem makes first.
     */
    fun isStrategyNotification(item: PushNotificationItem): Boolean {
        return item.bizType.lowercase() == "strategy_update"
    }

    /**
     * Gives an empty string when the notification does not parse as a strategy item.
     */
    fun strategyPoolType(item: PushNotificationItem): String {
        return parseStrategyItem(item)?.poolType.orEmpty()
    }

    /**
     * Unlike parseArray, malformed JSON here throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun parseIncoming(rawJson: String): PushNotificationItem {
        return parseNotificationObject(JSONObject(rawJson))
    }

    /**
     * Returns null unless bizType is strategy_update, the content is JSON object text, and both a
     * stock name and a normalized code come out non-blank.
     */
    fun parseStrategyItem(notification: PushNotificationItem): StrategyPoolPushItem? {
        if (notification.bizType.lowercase() != "strategy_update") return null
        val content = notification.content.trim()
        if (!content.startsWith("{")) return null
        // Malformed content is not a strategy item, like content that is not an object.
        val json = runCatching { JSONObject(content) }.getOrNull() ?: return null
        // A blank or unknown pool type becomes "candidate", and an unknown operation becomes
        // "update".
        val poolType = normalizePoolType(pickText(json, "pool_type", "poolType"))
        val operationType = normalizeOperationType(pickText(json, "operation_type", "operationType"))
        val stockName = stripLabel(
            pickText(json, "stock_name", "stockName", "name"),
            "股票名称",
            "名称"
        )
        val market = stripLabel(
            pickText(json, "market"),
            "市场"
        )
        // The standard_code keys win. The stock_code keys are used only when all of the
        // standard_code keys are absent or blank.
        val rawStandardCode = pickText(json, "standard_code", "standardCode")
            .ifBlank { pickText(json, "stock_code", "stockCode", "code") }
        val standardCode = normalizeStockCode(rawStandardCode, market)
        // When normalizeStockCode finds no five- or six-digit run, the code is blank and the whole
        // item is rejected.
        if (stockName.isBlank() || standardCode.isBlank()) return null
        return StrategyPoolPushItem(
            poolType = poolType,
            operationType = operationType,
            stockName = stockName,
            standardCode = standardCode,
            marketText = market,
            positionAdvice = stripLabel(
                pickText(json, "position_advice", "positionAdvice"),
                "仓位建议"
            ),
            focusRange = stripLabel(
                pickText(json, "focus_range", "focusRange"),
                "关注区间"
            ),
            takeProfit = stripLabel(
                pickText(json, "take_profit", "takeProfit"),
                "止盈位"
            ),
            stopLoss = stripLabel(
                pickText(json, "stop_loss", "stopLoss"),
                "止损位"
            ),
            conceptSector = stripLabel(
                pickText(json, "concept_sector", "conceptSector"),
                "概念板块",
                "所属板块"
            ),
            reason = stripLabel(pickText(json, "reason"), "调入理由", "原因"),
            recommender = stripLabel(pickText(json, "recommender"), "推荐人"),
            riskPrompt = stripLabel(pickText(json, "risk_prompt", "riskPrompt"), "风险提示"),
            pushTime = stripLabel(
                pickText(json, "push_time", "pushTime"),
                "推送时间",
                "时间"
            ).ifBlank { notification.createdAt.ifBlank { notification.sentAt } },
            status = stripLabel(pickText(json, "status"), "状态").ifBlank { "有效" }
        )
    }

    /**
     * Flags are only ever turned on here. The result is the last matching item after the update,
     * or null when nothing matched. The list is rewritten even in that null case.
     */
    private fun updateFlag(
        context: Context,
        noticeId: Long,
        noticeNo: String,
        ack: Boolean,
        read: Boolean
    ): PushNotificationItem? {
        return synchronized(lock) {
            var updated: PushNotificationItem? = null
            val next = load(context).map {
                if (matches(it, noticeId, noticeNo)) {
                    updated = it.copy(
                        isAcked = it.isAcked || ack,
                        isRead = it.isRead || read
                    )
                    updated!!
                } else {
                    it
                }
            }
            save(context, sortItems(next))
            updated
        }
    }

    /**
     * Writes snake_case keys only, which parseNotificationObject reads first. The disk write is
     * asynchronous through apply.
     */
    private fun save(context: Context, items: List<PushNotificationItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("notice_id", item.noticeId)
                    put("notice_no", item.noticeNo)
                    put("type", item.type)
                    put("biz_type", item.bizType)
                    put("title", item.title)
                    put("content", item.content)
                    put("content_format", item.contentFormat)
                    put("level", item.level)
                    put("target_mode", item.targetMode)
                    put("channel_scope", item.channelScope)
                    put("status", item.status)
                    put("created_at", item.createdAt)
                    put("sent_at", item.sentAt)
                    put("expires_at", item.expiresAt)
                    put("need_ack", item.needAck)
                    put("need_popup", item.needPopup)
                    put("need_tts", item.needTts)
                    put("is_acked", item.isAcked)
                    put("is_read", item.isRead)
                }
            )
        }
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    /**
     * Non-object array entries are skipped. Any exception yields an empty list, so a corrupt store
     * reads as empty and the next save replaces it.
     */
    private fun parseArray(raw: String): List<PushNotificationItem> {
        return try {
            val array = JSONArray(raw.ifBlank { "[]" })
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let { add(parseNotificationObject(it)) }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Each field tries the snake_case key and then the camelCase key. For example, notice_id
     * absent but noticeId 7 gives 7. Missing type, level and status default to "notice", "info"
     * and "sent".
     */
    private fun parseNotificationObject(obj: JSONObject): PushNotificationItem {
        return PushNotificationItem(
            noticeId = obj.optLong("notice_id", obj.optLong("noticeId", 0L)),
            noticeNo = pickText(obj, "notice_no", "noticeNo"),
            type = pickText(obj, "type").ifBlank { "notice" },
            bizType = pickText(obj, "biz_type", "bizType"),
            title = pickText(obj, "title"),
            content = pickText(obj, "content"),
            contentFormat = pickText(obj, "content_format", "contentFormat"),
            level = pickText(obj, "level").ifBlank { "info" },
            targetMode = pickText(obj, "target_mode", "targetMode"),
            channelScope = pickText(obj, "channel_scope", "channelScope"),
            status = pickText(obj, "status").ifBlank { "sent" },
            createdAt = pickText(obj, "created_at", "createdAt"),
            sentAt = pickText(obj, "sent_at", "sentAt"),
            expiresAt = pickText(obj, "expires_at", "expiresAt"),
            needAck = obj.optBoolean("need_ack", obj.optBoolean("needAck", false)),
            needPopup = obj.optBoolean("need_popup", obj.optBoolean("needPopup", false)),
            needTts = obj.optBoolean("need_tts", obj.optBoolean("needTts", false)),
            isAcked = obj.optBoolean("is_acked", obj.optBoolean("isAcked", false)),
            isRead = obj.optBoolean("is_read", obj.optBoolean("isRead", false))
        )
    }

    /**
     * Timestamps are compared as plain strings, with a blank createdAt replaced by sentAt. The
     * order is therefore chronological only when the stored formats sort that way, and ties go to
     * the higher noticeId.
     */
    private fun sortItems(items: List<PushNotificationItem>): List<PushNotificationItem> {
        return items.sortedWith(
            compareByDescending<PushNotificationItem> {
                it.createdAt.ifBlank { it.sentAt }
            }.thenByDescending { it.noticeId }
        )
    }

    /**
     * Either criterion is enough. A noticeId of 0 or less is ignored, and so is a blank noticeNo.
     */
    private fun matches(item: PushNotificationItem, noticeId: Long, noticeNo: String): Boolean {
        return (noticeId > 0 && item.noticeId == noticeId) ||
            (noticeNo.isNotBlank() && item.noticeNo == noticeNo)
    }

    /**
     * Matching is case-insensitive after trimming, and every unrecognized value falls into
     * "candidate".
     */
    private fun normalizePoolType(raw: String): String {
        return when (raw.trim().lowercase()) {
            "quant", "quantitative", "量化", "量化策略" -> "quant"
            else -> "candidate"
        }
    }

    private fun normalizeOperationType(raw: String): String {
        return when (raw.trim().lowercase()) {
            "add", "insert", "调入" -> "add"
            "remove", "delete", "del", "调出" -> "remove"
            else -> "update"
        }
    }

    /**
     * The result is a lowercased code with an exchange suffix, or "" when there is none. For
     * example, "600519.SH" is lowercased to "600519.sh" and returned as it is by the first regex.
     */
    private fun normalizeStockCode(raw: String, market: String): String {
        val clean = stripLabel(raw, "股票代码", "标准代码", "代码").lowercase()
        if (clean.isBlank()) return ""
        // find takes the first match anywhere in the text, so surrounding words are ignored.
        Regex("""\d{5,6}\.[a-z]{2}""").find(clean)?.value?.let { return it }
        // Bare code: infer the exchange suffix from the market text or the leading digit.
        Regex("""\d{5,6}""").find(clean)?.value?.let { code ->
            val marketText = market.lowercase()
            val suffix = when {
                // The market text is checked before the leading digit. "shenzhen" gives "sz"; any
                // other market containing "sh" or "沪" gives "sh"; otherwise a code starting with 6
                // gives "sh", and anything else gives "sz". For example, "000001" with no market
                // becomes "000001.sz".
                marketText.contains("shenzhen") -> "sz"
                marketText.contains("sh") || marketText.contains("沪") -> "sh"
                code.startsWith("6") -> "sh"
                else -> "sz"
            }
            return "$code.$suffix"
        }
        // Reached only when the cleaned text has no run of five or more digits.
        return ""
    }

    /**
     * Each label is tried in the given order, and its ASCII or full-width colon prefix is removed
     * once, with trimming after each step. For example, with label L, " L：12.5 " becomes "12.5".
     */
    private fun stripLabel(raw: String, vararg labels: String): String {
        var value = raw.trim()
        labels.forEach { label ->
            value = value
                .removePrefix("$label:")
                .removePrefix("$label：")
                .trim()
        }
        return value
    }

    /**
     * Returns the first key whose value is present, not JSON null, and non-blank after trimming.
     * Numbers come back through toString, so 600000 gives "600000". The result is "" when no key
     * qualifies.
     */
    private fun pickText(obj: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = obj.opt(key)
            if (value != null && value != JSONObject.NULL) {
                val text = value.toString().trim()
                if (text.isNotBlank()) return text
            }
        }
        return ""
    }
}
