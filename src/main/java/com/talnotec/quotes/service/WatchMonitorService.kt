package com.talnotec.quotes.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.MonitorQuote
import com.talnotec.quotes.data.WatchMonitorStore
import java.util.Locale
import kotlin.math.abs

/**
 * Runs the watch monitor's tasks from [WatchMonitorStore] while any is active: price alerts are
 * checked against fresh quotes every few seconds, recording a hit and notifying when a price
 * crosses a bound, and the auto-broadcast queue is spoken through [SystemTtsSpeaker] at its
 * interval ("interval") or only for prices that changed ("price_change"). It stops itself when no
 * task is left.
 */
class WatchMonitorService : Service() {

    companion object {
        private const val TAG = "WatchMonitorService"
        /**
         * The loop ticks every second. Alerts are fetched at most every ALERT_POLL_MS, and the
         * broadcast runs at the queue's own interval.
         */
        private const val TICK_MS = 1000L
        private const val ALERT_POLL_MS = 3000L
        private const val CHANNEL_ID = "watch_monitor_alert"

        /** Starts the monitor, or makes a running one read its tasks again at once. */
        fun startOrRefresh(context: Context) {
            context.startService(Intent(context, WatchMonitorService::class.java))
        }

        /** Stops the monitor when the store has no active alert or broadcast left. */
        fun stopIfNoTask(context: Context) {
            if (!WatchMonitorStore.hasAnyActiveTask(context)) {
                context.stopService(Intent(context, WatchMonitorService::class.java))
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var fetching = false
    private var lastAlertPollAt: Long? = null
    private var lastBroadcastAt: Long? = null
    private val lastSpokenPrices = HashMap<String, Double>()
    private val tick = object : Runnable {
        override fun run() {
            // The tick is rescheduled only while poll returns true, so the loop ends once the
            // service stops itself.
            if (poll()) handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A refresh checks the alerts and starts the broadcast round again right away.
        lastAlertPollAt = null
        lastBroadcastAt = null
        // Clearing the map makes price_change mode speak every stock again after a refresh.
        lastSpokenPrices.clear()
        // The callback is removed before posting, so repeated startService calls never run two
        // tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        SystemTtsSpeaker.stop()
        super.onDestroy()
    }

    /** One tick: fetches the quotes that are due; returns false once the service has stopped. */
    private fun poll(): Boolean {
        if (!WatchMonitorStore.hasAnyActiveTask(this)) {
            stopSelf()
            return false
        }
        // While a fetch is in flight the tick is skipped. The due times are left as they are, so
        // the work runs on a later tick.
        if (fetching) return true
        val now = SystemClock.elapsedRealtime()
        val alertCodes = if (isDue(lastAlertPollAt, now, ALERT_POLL_MS)) {
            WatchMonitorStore.loadAlertConfigs(this).filter { it.enabled }.map { it.stockCode }
        } else {
            emptyList()
        }
        val queue = if (WatchMonitorStore.isAutoBroadcastRunning(this)) {
            WatchMonitorStore.loadAutoConfigs(this).filter { it.selected }
        } else {
            emptyList()
        }
        // The interval comes from the first queued entry only. A missing value or one below 1
        // becomes 1 s, so intervalSec 0 gives 1000 ms.
        val intervalMs = (queue.firstOrNull()?.intervalSec ?: 1).coerceAtLeast(1) * 1000L
        val broadcast = if (queue.isNotEmpty() && isDue(lastBroadcastAt, now, intervalMs)) queue else emptyList()
        if (alertCodes.isEmpty() && broadcast.isEmpty()) return true
        // The times advance before the fetch, so a failed fetch waits a full period before the
        // next try.
        if (alertCodes.isNotEmpty()) lastAlertPollAt = now
        if (broadcast.isNotEmpty()) lastBroadcastAt = now

        // One request serves both purposes. A code that is both alerted and broadcast is fetched
        // once.
        val codes = (alertCodes + broadcast.map { it.stockCode }).distinct()
        fetching = true
        Thread {
            val quotes = try {
                ApiClient.fetchMonitorQuotes(codes)
            } catch (e: Exception) {
                Log.w(TAG, "quotes failed: ${e.message}")
                // On failure the map is empty, so this round neither fires alerts nor speaks.
                emptyMap()
            }
            // Results are handled on the main looper, the only thread that touches fetching and
            // lastSpokenPrices.
            handler.post {
                fetching = false
                checkAlerts(alertCodes, quotes)
                speakQueue(broadcast, quotes)
            }
        }.start()
        return true
    }

    private fun isDue(last: Long?, now: Long, periodMs: Long): Boolean = last == null || now - last >= periodMs

    /**
     * Each side of an alert fires once: a price at or above the up target, or at or below the down
     * target, records a hit, notifies and marks that side triggered.
     */
    private fun checkAlerts(codes: List<String>, quotes: Map<String, MonitorQuote>) {
        // The configs are loaded again here rather than taken from poll, so triggered flags saved
        // in the meantime are kept. Quotes that are unsupported or not above 0 are skipped.
        WatchMonitorStore.loadAlertConfigs(this).filter { it.enabled && it.stockCode in codes }.forEach { config ->
            val quote = quotes[config.stockCode]?.takeIf { it.supported && it.latestPrice > 0 } ?: return@forEach
            val price = quote.latestPrice
            var updated = config
            // If the down target is at or above the up target, both sides can fire in the same
            // round.
            if (config.upTarget != null && !config.upTriggered && price >= config.upTarget) {
                recordHit(config.stockCode, config.stockName, "up", config.upTarget, price)
                updated = updated.copy(upTriggered = true)
            }
            if (config.downTarget != null && !config.downTriggered && price <= config.downTarget) {
                recordHit(config.stockCode, config.stockName, "down", config.downTarget, price)
                updated = updated.copy(downTriggered = true)
            }
            // The config is written only when a side was newly triggered.
            if (updated != config) WatchMonitorStore.saveAlertConfig(this, updated)
        }
    }

    private fun recordHit(code: String, name: String, type: String, target: Double, price: Double) {
        WatchMonitorStore.addAlertHitRecord(
            this,
            WatchMonitorStore.AlertHitRecord(code, name, type, target, price, System.currentTimeMillis())
        )
        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not add a second one, so repeating this
            // for every hit is harmless.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "价格预警", NotificationManager.IMPORTANCE_HIGH))
        }
        val label = if (type == "up") "上涨到" else "下跌到"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("价格预警：$name")
            .setContentText("$name（$code）$label$target，现价$price")
            .setAutoCancel(true)
            .build()
        // The id comes from code and side, so a new hit on the same side replaces the earlier
        // notification.
        manager.notify("$code:$type".hashCode(), notification)
    }

    /**
     * Speaks the due queue in its order. In "price_change" mode a stock is spoken only when its
     * price differs from the one spoken last; an interval round replaces what is still unspoken.
     */
    private fun speakQueue(queue: List<WatchMonitorStore.AutoBroadcastConfig>, quotes: Map<String, MonitorQuote>) {
        // Broadcasting may have been switched off while the fetch ran.
        if (queue.isEmpty() || !WatchMonitorStore.isAutoBroadcastRunning(this)) return
        // The first entry's mode applies to the whole queue.
        val onChangeOnly = queue.first().mode == "price_change"
        var first = true
        queue.forEach { config ->
            val quote = quotes[config.stockCode]?.takeIf { it.supported } ?: return@forEach
            // Prices are recorded in both modes. The first price_change round after a refresh
            // speaks every stock.
            if (onChangeOnly && lastSpokenPrices[config.stockCode] == quote.latestPrice) return@forEach
            lastSpokenPrices[config.stockCode] = quote.latestPrice
            // In interval mode only the first spoken entry flushes what is left of the last round,
            // and the rest queue behind it. Price_change mode never flushes.
            SystemTtsSpeaker.speak(this, spokenText(config.stockName, quote), flush = first && !onChangeOnly)
            first = false
        }
    }

    private fun spokenText(name: String, quote: MonitorQuote): String {
        // Locale.ROOT keeps '.' as the separator on any device locale, so 12.345 gives "12.35".
        val price = String.format(Locale.ROOT, "%.2f", quote.latestPrice)
        val pct = quote.changePercent ?: return "$name，现价$price"
        // A null percent gives the price alone. Otherwise -1.234 gives "跌1.23%".
        if (pct == 0.0) return "$name，现价$price，平盘"
        val trend = if (pct > 0) "涨" else "跌"
        return "$name，现价$price，$trend${String.format(Locale.ROOT, "%.2f", abs(pct))}%"
    }
}
