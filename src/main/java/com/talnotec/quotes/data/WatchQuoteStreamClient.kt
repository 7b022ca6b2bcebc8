/*
 * Opens a WebSocket quote stream for a list of security codes and hands parsed quotes or error
 * text to a Callback on the main thread. start() gets a device id and access token on a background
 * thread, builds the stream URL and opens the socket. The listener's onOpen sends the subscription
 * and starts a heartbeat chain on the main Handler. Text frames go through handleMessage, which
 * turns "type,json" frames into a map keyed by normalized code. The volatile closed flag, set by
 * close(), is checked in the listener methods, the heartbeat and inside each posted runnable, so
 * nothing reaches the callback once close() has run.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * codes may hold blanks or duplicates. start() only uses its cleaned copy to decide whether to
 * connect, while buildSubscribeMessage reads the raw list.
 */
class WatchQuoteStreamClient(
    context: Context,
    private val userToken: String,
    private val codes: List<String>,
    private val callback: Callback
) {
    /**
     * Both methods are called only from runnables posted to the main looper, and only if closed is
     * still false when the runnable runs.
     */
    interface Callback {
        fun onQuotes(quotes: Map<String, WatchRealtimeQuote>)
        fun onError(message: String)
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 means OkHttp never drops a quiet stream for inactivity, and the periodic
     * heartbeat frame keeps traffic flowing.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Written by the start thread and by close(), and read from OkHttp and main-looper threads, so
     * it is volatile.
     */
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false

    fun start() {
        // For example, [" 600000.SH", "", "600000.SH"] becomes ["600000.SH"]. An empty result
        // means no thread and no socket.
        val normalizedCodes = codes.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (normalizedCodes.isEmpty()) return
        Thread {
            try {
                val deviceId = ApiClient.resolvePushDeviceId(appContext)
                val accessToken = ApiClient.getOrRefreshMarketPushAccessToken(appContext, userToken)
                val streamUrl = Uri.parse(Endpoint.map("wss://stream.example:443/ws/private"))
                    .buildUpon()
                    .appendQueryParameter("access_token", accessToken)
                    .appendQueryParameter("device_id", deviceId)
                    .appendQueryParameter("client_type", "mobile")
                    .build()
                    .toString()
                socket = client.newWebSocket(Request.Builder().url(streamUrl).build(), listener)
                // close() may have run while this thread set up, before there was a socket to close.
                if (closed) socket?.close(1000, "closed")
            } catch (ex: Exception) {
                // Any exception from the id or token lookup, URL building or socket creation
                // becomes a single onError call, and nothing is retried.
                emitError(ex.message ?: "stream quote init failed")
            }
        }.start()
    }

    /**
     * closed is set before anything else, so listener events that arrive while the socket shuts
     * down are ignored. Nulling socket makes a heartbeat run that is already in flight send
     * nothing.
     */
    fun close() {
        closed = true
        mainHandler.removeCallbacks(heartbeat)
        socket?.close(1000, "closed")
        socket = null
    }

    private val heartbeat = object : Runnable {
        override fun run() {
            // A run posted just after close() removed the chain ends it here.
            if (closed) return
            // This runs on the main looper and sends the heartbeat frame on whatever socket is
            // current at that moment.
            socket?.send("003,{}")
            // Reschedules itself every 30 s until removed by close(), onClosed, onFailure or a new
            // onOpen.
            mainHandler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (closed) return
            // The subscription goes out first. Removing any pending heartbeat before posting keeps
            // a single chain alive even if onOpen fires again.
            webSocket.send(buildSubscribeMessage())
            mainHandler.removeCallbacks(heartbeat)
            mainHandler.postDelayed(heartbeat, HEARTBEAT_MS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (closed) return
            handleMessage(text)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The heartbeat is stopped even after close(), but the error itself is suppressed
            // then.
            mainHandler.removeCallbacks(heartbeat)
            if (closed) return
            emitError(t.message ?: "stream quote failed")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.removeCallbacks(heartbeat)
            // Normal closes with code 1000 and closes after close() stay silent. For example, code
            // 1001 with an empty reason reports "stream quote closed".
            if (!closed && code != 1000) {
                emitError(reason.ifBlank { "stream quote closed" })
            }
        }
    }

    /**
     * The result is "001," followed by {"subs":[{"market","type","code"},...]}. Codes that
     * normalizeExplicit rejects are dropped, and duplicates in codes are not removed.
     */
    private fun buildSubscribeMessage(): String {
        val body = JSONObject()
        val subs = JSONArray(
            codes.mapNotNull { raw ->
                buildSubscription(raw)
            }
        )
        body.put("subs", subs)
        return "001,$body"
    }

    private fun handleMessage(raw: String) {
        val commaIndex = raw.indexOf(',')
        // A commaIndex of -1 means no separator and 0 means an empty type, so both are ignored.
        // Only types "005" and "007" carry quotes.
        if (commaIndex <= 0) return
        val type = raw.substring(0, commaIndex).trim()
        if (type != "005" && type != "007") return
        val payload = JSONObject(raw.substring(commaIndex + 1).trim())
        val dataType = payload.optString("dataType").trim()
        if (dataType.equals("pool", ignoreCase = true)) return
        val quotes = linkedMapOf<String, WatchRealtimeQuote>()
        // Array frames list items under "data" and name the code in "dm" or "code". Otherwise
        // "quotes" is an object whose keys are codes. A repeated canonical code overwrites the
        // earlier value but keeps its first position in the LinkedHashMap.
        if (type == "007" || dataType.equals("index", ignoreCase = true)) {
            val dataArray = payload.optJSONArray("data") ?: return
            for (index in 0 until dataArray.length()) {
                val item = dataArray.optJSONObject(index) ?: continue
                val rawCode = firstNonBlank(item.optString("dm"), item.optString("code"))
                val quote = parseQuote(rawCode, item) ?: continue
                quotes[quote.code] = quote
            }
        } else {
            val quotesObject = payload.optJSONObject("quotes") ?: return
            val keys = quotesObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val item = quotesObject.optJSONObject(key) ?: continue
                val quote = parseQuote(key, item) ?: continue
                quotes[quote.code] = quote
            }
        }
        // Empty batches post nothing. The map is passed to the callback as built, not copied.
        if (quotes.isEmpty()) return
        mainHandler.post {
            if (!closed) callback.onQuotes(quotes)
        }
    }

    /**
     * The code comes from "code", then "dm", then rawKey, and the market from "exchange" or else
     * "jys". The item is rejected if the code does not normalize or the price is missing or not
     * positive. Missing change fields become 0.0 and a missing time becomes "".
     */
    private fun parseQuote(rawKey: String, item: JSONObject): WatchRealtimeQuote? {
        val market = item.optString("exchange", item.optString("jys"))
        val code = canonicalQuoteKey(firstNonBlank(item.optString("code"), item.optString("dm"), rawKey), market)
        if (code.isBlank()) return null
        val price = firstFiniteDouble(item, "p", "price", "zxj") ?: return null
        if (price <= 0.0) return null
        return WatchRealtimeQuote(
            code = code,
            price = price,
            changeAmount = firstFiniteDouble(item, "ud", "change", "changeAmount") ?: 0.0,
            changePercent = firstFiniteDouble(item, "pc", "zf", "percent", "changePercent") ?: 0.0,
            updateTime = firstNonBlank(item.optString("updated_at"), item.optString("server_time"), item.optString("t"), item.optString("time"))
        )
    }

    /**
     * Keys are tried in order. For {"p":"abc","price":"12.5"}, "p" parses to null, so 12.5 is
     * returned. NaN, infinite and non-numeric values are skipped.
     */
    private fun firstFiniteDouble(item: JSONObject, vararg keys: String): Double? {
        keys.forEach { key ->
            if (!item.has(key) || item.isNull(key)) return@forEach
            val numeric = when (val raw = item.opt(key)) {
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull()
                else -> null
            }
            if (numeric != null && numeric.isFinite()) return numeric
        }
        return null
    }

    private fun buildSubscription(raw: String): JSONObject? {
        val standardCode = StandardSecurityCode.normalizeExplicit(raw) ?: return null
        // Expects "code.market", e.g. a code "600000.SH" gives market "sh" and code "600000".
        val market = standardCode.substringAfter(".")
        val code = standardCode.substringBefore(".")
        val type = if (WatchInstrumentClassifier.isIndex(standardCode)) "index" else "stock"
        return JSONObject()
            .put("market", market)
            .put("type", type)
            .put("code", code)
    }

    private fun canonicalQuoteKey(rawCode: String, market: String): String {
        // Returns "" when normalization fails, which parseQuote treats as a rejected item.
        return StandardSecurityCode.normalizeExplicit(rawCode, market).orEmpty()
    }

    private fun firstNonBlank(vararg values: String?): String {
        // Nulls and whitespace-only values count as blank. The chosen value is returned trimmed,
        // or "" if all are blank.
        return values.asSequence().map { it.orEmpty().trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    private fun emitError(message: String) {
        // The error is dropped if close() runs before the posted runnable executes.
        mainHandler.post {
            if (!closed) callback.onError(message)
        }
    }

    companion object {
        private const val HEARTBEAT_MS = 30_000L
    }
}
