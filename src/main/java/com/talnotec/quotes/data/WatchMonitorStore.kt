/*
 * Persists stock monitoring state in one private SharedPreferences file as three JSON-array
 * strings: auto-broadcast configs, price-alert configs and a history of alert hits. A separate
 * boolean records whether auto broadcast is running. Every public mutator loads the whole array,
 * changes a list in memory and rewrites the whole string, so no cache is held between calls. Stock
 * codes are normalized on every read, write and comparison, so differently typed forms of one code
 * match. Loaders skip malformed entries and return an empty list if the text does not parse, and
 * hasAnyActiveTask combines the flag with both config lists.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object WatchMonitorStore {

    /**
     * SharedPreferences file name; the KEY_ constants below name entries inside it.
     */
    private const val PREF = "watch_monitor_store"
    private const val KEY_AUTO = "auto_configs"
    private const val KEY_ALERT = "alert_configs"
    private const val KEY_HITS = "alert_hits"
    /**
     * Stored apart from the config array, so replacing or clearing the queue leaves this flag as
     * it was.
     */
    private const val KEY_AUTO_RUNNING = "auto_running"

    /**
     * Holds one entry per normalized code; selected marks membership in the broadcast queue, so a
     * deselected entry stays stored with its mode and interval.
     */
    data class AutoBroadcastConfig(
        val stockCode: String,
        val stockName: String,
        val mode: String,
        val intervalSec: Int,
        val selected: Boolean,
    )

    /**
     * A null target is written as an empty string and read back as null. The triggered flags are
     * only stored and loaded here; nothing in this object sets them.
     */
    data class PriceAlertConfig(
        val stockCode: String,
        val stockName: String,
        val upTarget: Double?,
        val downTarget: Double?,
        val enabled: Boolean,
        val upTriggered: Boolean = false,
        val downTriggered: Boolean = false,
    )

    /**
     * hitTimeMs decides the newest-first order that loadAlertHitRecords returns.
     */
    data class AlertHitRecord(
        val stockCode: String,
        val stockName: String,
        val triggerType: String,
        val targetPrice: Double,
        val hitPrice: Double,
        val hitTimeMs: Long,
    )

    /**
     * Works as an upsert: it replaces the first entry whose normalized code matches, else appends.
     * Saving " 600519.sh " replaces a stored "600519" entry and keeps the code as "600519". Other
     * fields are stored as given, except that the write path clamps intervalSec again.
     */
    fun saveAutoConfig(context: Context, config: AutoBroadcastConfig) {
        val configs = loadAutoConfigs(context).toMutableList()
        val index = configs.indexOfFirst {
            normalizeCode(
                it.stockCode,
            ) == normalizeCode(
                config.stockCode,
            )
        }
        val safeConfig = config.copy(stockCode = normalizeCode(config.stockCode))
        if (index >= 0) {
            configs[index] = safeConfig
        } else {
            configs.add(safeConfig)
        }
        writeAutoConfigs(context, configs)
    }

    /**
     * Clears selected on every matching entry, not just the first, and skips the write when
     * nothing matched.
     */
    fun disableAutoConfig(context: Context, stockCode: String) {
        val configs = loadAutoConfigs(context).toMutableList()
        val target = normalizeCode(stockCode)
        var changed = false
        for (i in configs.indices) {
            if (normalizeCode(configs[i].stockCode) == target) {
                configs[i] = configs[i].copy(selected = false)
                changed = true
            }
        }
        if (changed) writeAutoConfigs(context, configs)
    }

    /**
     * Rebuilds the whole stored list from availableStocks, so any earlier entry not in it is
     * dropped. All entries share one mode and interval, and selection comes from selectedCodes
     * after both sides are normalized.
     */
    fun replaceAutoQueue(
        context: Context,
        availableStocks: List<Pair<String, String>>,
        selectedCodes: Set<String>,
        mode: String,
        intervalSec: Int,
    ) {
        val selected = selectedCodes.map { normalizeCode(it) }.toSet()
        val safe = availableStocks.mapNotNull {
            val code = normalizeCode(it.first)
            // Blank codes are dropped; duplicate codes in availableStocks are kept as separate
            // entries.
            if (code.isBlank()) return@mapNotNull null
            AutoBroadcastConfig(
                stockCode = code,
                stockName = it.second.trim().ifBlank { code },
                mode = mode.trim().ifBlank { "interval" },
                intervalSec = intervalSec.coerceAtLeast(1),
                selected = selected.contains(code),
            )
        }
        writeAutoConfigs(context, safe)
    }

    /**
     * Returns true only when a selected entry was found and deselected; an unselected or missing
     * code returns false without writing.
     */
    fun removeAutoQueueCode(context: Context, stockCode: String): Boolean {
        val code = normalizeCode(stockCode)
        if (code.isBlank()) return false
        val configs = loadAutoConfigs(context).toMutableList()
        val idx = configs.indexOfFirst { normalizeCode(it.stockCode) == code && it.selected }
        if (idx < 0) return false
        configs[idx] = configs[idx].copy(selected = false)
        writeAutoConfigs(context, configs)
        return true
    }

    fun clearAutoQueue(context: Context) {
        // Keeps every entry and its settings and clears only the selection; the list is rewritten
        // even when it is empty.
        val configs = loadAutoConfigs(context).map { it.copy(selected = false) }
        writeAutoConfigs(context, configs)
    }

    fun isInAutoQueue(context: Context, stockCode: String): Boolean {
        val code = normalizeCode(stockCode)
        return loadAutoConfigs(context).any { normalizeCode(it.stockCode) == code && it.selected }
    }

    /**
     * Returns false when the flag was never set.
     */
    fun isAutoBroadcastRunning(context: Context): Boolean {
        return pref(context).getBoolean(KEY_AUTO_RUNNING, false)
    }

    fun setAutoBroadcastRunning(context: Context, running: Boolean) {
        pref(context).edit().putBoolean(KEY_AUTO_RUNNING, running).apply()
    }

    /**
     * Entries without a usable code are skipped. A missing name defaults to the code, mode to
     * "interval" and interval to 10 seconds. An entry with no "selected" key takes its value from
     * "enabled".
     */
    fun loadAutoConfigs(context: Context): List<AutoBroadcastConfig> {
        val raw = pref(context).getString(KEY_AUTO, "").orEmpty().trim()
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val code = normalizeCode(o.optString("stockCode", ""))
                    if (code.isBlank()) continue
                    add(
                        AutoBroadcastConfig(
                            stockCode = code,
                            stockName = o.optString("stockName", code).trim().ifBlank { code },
                            mode = o.optString("mode", "interval").trim().ifBlank { "interval" },
                            intervalSec = o.optInt("intervalSec", 10).coerceAtLeast(1),
                            selected = if (o.has("selected")) o.optBoolean("selected", false) else o.optBoolean("enabled", false),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            // One parse failure discards the whole list, including entries that were well formed.
            emptyList()
        }
    }

    /**
     * Upserts the same way as saveAutoConfig, keyed on the normalized code.
     */
    fun saveAlertConfig(context: Context, config: PriceAlertConfig) {
        val configs = loadAlertConfigs(context).toMutableList()
        val index = configs.indexOfFirst {
            normalizeCode(
                it.stockCode,
            ) == normalizeCode(
                config.stockCode,
            )
        }
        val safeConfig = config.copy(stockCode = normalizeCode(config.stockCode))
        if (index >= 0) {
            configs[index] = safeConfig
        } else {
            configs.add(safeConfig)
        }
        writeAlertConfigs(context, configs)
    }

    /**
     * Removes every entry for the code and always rewrites, even when nothing matched.
     */
    fun clearAlertConfig(context: Context, stockCode: String) {
        val target = normalizeCode(stockCode)
        val configs = loadAlertConfigs(context).filterNot { normalizeCode(it.stockCode) == target }
        writeAlertConfigs(context, configs)
    }

    /**
     * Returns the first match, or null when none exists.
     */
    fun loadAlertConfig(context: Context, stockCode: String): PriceAlertConfig? {
        val target = normalizeCode(stockCode)
        return loadAlertConfigs(context).firstOrNull { normalizeCode(it.stockCode) == target }
    }

    /**
     * Targets are read as strings and parsed, so an empty string or non-numeric text becomes null.
     * enabled defaults to true when the key is absent.
     */
    fun loadAlertConfigs(context: Context): List<PriceAlertConfig> {
        val raw = pref(context).getString(KEY_ALERT, "").orEmpty().trim()
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val code = normalizeCode(o.optString("stockCode", ""))
                    if (code.isBlank()) continue
                    add(
                        PriceAlertConfig(
                            stockCode = code,
                            stockName = o.optString("stockName", code).trim().ifBlank { code },
                            upTarget = o.optString("upTarget", "").toDoubleOrNull(),
                            downTarget = o.optString("downTarget", "").toDoubleOrNull(),
                            enabled = o.optBoolean("enabled", true),
                            upTriggered = o.optBoolean("upTriggered", false),
                            downTriggered = o.optBoolean("downTriggered", false),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addAlertHitRecord(context: Context, record: AlertHitRecord) {
        // Loaded records are newest first; keep the newest 500 by trimming from the tail.
        val list = loadAlertHitRecords(context).toMutableList()
        // Inserts at the head, so the stored array stays newest first under normal use.
        list.add(0, record.copy(stockCode = normalizeCode(record.stockCode)))
        // With 500 stored, adding one gives 501, and the oldest tail record is removed.
        while (list.size > 500) list.removeAt(list.lastIndex)
        writeAlertHitRecords(context, list)
    }

    /**
     * When stockCode is given, only records with that normalized code are returned. The result is
     * sorted by hitTimeMs descending whatever the stored order, and a record with no time reads as
     * 0 and sorts last.
     */
    fun loadAlertHitRecords(context: Context, stockCode: String? = null): List<AlertHitRecord> {
        val raw = pref(context).getString(KEY_HITS, "").orEmpty().trim()
        if (raw.isBlank()) return emptyList()
        val target = stockCode?.let { normalizeCode(it) }
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val code = normalizeCode(o.optString("stockCode", ""))
                    if (code.isBlank()) continue
                    if (target != null && code != target) continue
                    add(
                        AlertHitRecord(
                            stockCode = code,
                            stockName = o.optString("stockName", code).trim().ifBlank { code },
                            triggerType = o.optString("triggerType", "").trim(),
                            targetPrice = o.optDouble("targetPrice", 0.0),
                            hitPrice = o.optDouble("hitPrice", 0.0),
                            hitTimeMs = o.optLong("hitTimeMs", 0L),
                        ),
                    )
                }
            }.sortedByDescending { it.hitTimeMs }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clearAlertHitRecords(context: Context, stockCode: String? = null) {
        // A null code clears every record by writing an empty array directly.
        if (stockCode == null) {
            pref(context).edit().putString(KEY_HITS, "[]").apply()
            return
        }
        val target = normalizeCode(stockCode)
        // The kept list comes back through the loader, so entries it skips as malformed are also
        // removed from storage.
        val keep = loadAlertHitRecords(context).filterNot { normalizeCode(it.stockCode) == target }
        writeAlertHitRecords(context, keep)
    }

    /**
     * Auto broadcast counts only when the flag is set and at least one entry is selected. Alerts
     * count when any config is enabled, whatever its targets or triggered flags.
     */
    fun hasAnyActiveTask(context: Context): Boolean {
        val autoRunning = isAutoBroadcastRunning(context) && loadAutoConfigs(context).any { it.selected }
        val alertRunning = loadAlertConfigs(context).any { it.enabled }
        return autoRunning || alertRunning
    }

    /**
     * Normalizes the code and clamps the interval again, so stored data keeps these rules even for
     * configs built by callers.
     */
    private fun writeAutoConfigs(context: Context, configs: List<AutoBroadcastConfig>) {
        val arr = JSONArray()
        for (c in configs) {
            val o = JSONObject()
            o.put("stockCode", normalizeCode(c.stockCode))
            o.put("stockName", c.stockName)
            o.put("mode", c.mode)
            o.put("intervalSec", c.intervalSec.coerceAtLeast(1))
            o.put("selected", c.selected)
            arr.put(o)
        }
        pref(context).edit().putString(KEY_AUTO, arr.toString()).apply()
    }

    private fun writeAlertConfigs(context: Context, configs: List<PriceAlertConfig>) {
        val arr = JSONArray()
        for (c in configs) {
            val o = JSONObject()
            o.put("stockCode", normalizeCode(c.stockCode))
            o.put("stockName", c.stockName)
            // Writing an empty string for null keeps the key present, and the loader parses it
            // back to null.
            if (c.upTarget != null) o.put("upTarget", c.upTarget) else o.put("upTarget", "")
            if (c.downTarget != null) o.put("downTarget", c.downTarget) else o.put("downTarget", "")
            o.put("enabled", c.enabled)
            o.put("upTriggered", c.upTriggered)
            o.put("downTriggered", c.downTriggered)
            arr.put(o)
        }
        pref(context).edit().putString(KEY_ALERT, arr.toString()).apply()
    }

    private fun writeAlertHitRecords(context: Context, records: List<AlertHitRecord>) {
        val arr = JSONArray()
        for (r in records) {
            val o = JSONObject()
            o.put("stockCode", normalizeCode(r.stockCode))
            o.put("stockName", r.stockName)
            o.put("triggerType", r.triggerType)
            o.put("targetPrice", r.targetPrice)
            o.put("hitPrice", r.hitPrice)
            o.put("hitTimeMs", r.hitTimeMs)
            arr.put(o)
        }
        // apply() commits to disk asynchronously, but the in-memory preferences update at once, so
        // a following load sees the new text.
        pref(context).edit().putString(KEY_HITS, arr.toString()).apply()
    }

    private fun pref(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * " 600519.sh " becomes "600519". A code with no dot is only trimmed and uppercased, and a
     * leading dot yields an empty string, which callers treat as blank.
     */
    private fun normalizeCode(raw: String): String {
        return raw.trim().uppercase().substringBefore(".")
    }
}
