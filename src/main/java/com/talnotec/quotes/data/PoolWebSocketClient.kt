/*
 * Keeps one WebSocket open to a push endpoint, subscribes it to a single stock pool, and turns
 * matching pool frames into StockItem lists. start() gets the device id and access token on a new
 * thread and then connects. On open, the listener sends the subscribe frame and starts a heartbeat
 * that repeats on the main looper. The volatile closed flag is shared by the socket thread, the
 * setup thread and the main thread. Once close() sets it, heartbeats stop, frames are ignored and
 * any snapshot or error already posted is dropped. Both callbacks run only on the main thread.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class PoolWebSocketClient(
    context: Context,
    private val userToken: String,
    private val poolKey: String,
    private val callback: Callback
) {
    interface Callback {
        fun onSnapshot(items: List<StockItem>)
        fun onError(message: String)
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables it in OkHttp, so the socket is not dropped while it waits
     * quietly between pushes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @Volatile
    private var socket: WebSocket? = null
    @Volatile
    private var closed = false

    /**
     * Reposts itself every HEARTBEAT_MS, so it forms an endless chain. Only removeCallbacks in
     * close(), onOpen, onFailure and onClosed ends it. The safe call covers a socket that close()
     * has already cleared.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (closed) return
            socket?.send("003,{}")
            mainHandler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Returns at once. Any exception from token lookup, URL building or connecting is reported
     * through onError instead of being thrown to the caller.
     */
    fun start() {
        Thread {
            try {
                val deviceId = ApiClient.resolvePushDeviceId(appContext)
                val accessToken = ApiClient.getOrRefreshMarketPushAccessToken(appContext, userToken)
                // Uri.Builder percent-encodes the token and device id as query values.
                val wsUrl = Uri.parse(Endpoint.map("wss://push.example:443/ws/private")).buildUpon()
                    .appendQueryParameter("access_token", accessToken)
                    .appendQueryParameter("device_id", deviceId)
                    .appendQueryParameter("client_type", "mobile")
                    .build()
                    .toString()
                socket = client.newWebSocket(Request.Builder().url(wsUrl).build(), listener)
                // close() may have run while this thread set up, before there was a socket to close.
                if (closed) socket?.close(1000, "closed")
            } catch (e: Exception) {
                emitError(e.message ?: "股池长连接初始化失败")
            }
        }.start()
    }

    fun close() {
        closed = true
        mainHandler.removeCallbacks(heartbeat)
        socket?.close(1000, "closed")
        socket = null
    }

    /**
     * For example, poolKey "abc" gives 001,{"period":"real","poolTypes":["abc"]}.
     */
    private fun buildSubscribeMessage(poolType: String): String {
        return "001," + JSONObject().apply {
            put("period", "real")
            put("poolTypes", JSONArray().put(poolType))
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (closed) return
            webSocket.send(buildSubscribeMessage(poolKey))
            // Removes any pending heartbeat before scheduling one, so a second onOpen cannot start
            // two chains.
            mainHandler.removeCallbacks(heartbeat)
            mainHandler.postDelayed(heartbeat, HEARTBEAT_MS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (closed) return
            handleMessage(text)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The heartbeat is removed before the closed check, so it stops even when no error
            // will be reported.
            mainHandler.removeCallbacks(heartbeat)
            if (closed) return
            emitError(t.message ?: "股池长连接失败")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.removeCallbacks(heartbeat)
            // Code 1000 is a normal close, so it is never reported as an error, whether the server
            // or close() started it.
            if (!closed && code != 1000) {
                emitError(reason.ifBlank { "股池长连接已断开" })
            }
        }
    }

    // Frames look like "<type>,<json>"; only type "005" carries pool data.
    private fun handleMessage(raw: String) {
        val commaIndex = raw.indexOf(',')
        // Drops frames that have no comma and frames that start with one, because both have no
        // type.
        if (commaIndex <= 0) return
        val type = raw.substring(0, commaIndex).trim()
        val payload = raw.substring(commaIndex + 1).trim()
        if (type != "005") return
        val body = JSONObject(payload)
        if (body.optString("dataType") != "pool") return
        val incomingPoolType = body.optString("poolType").lowercase(Locale.US)
        // The match ignores case, so poolType "ABC" is accepted for poolKey "abc".
        if (incomingPoolType != poolKey.lowercase(Locale.US)) return
        // A frame with no data array still delivers an empty snapshot.
        val arr = body.optJSONArray("data") ?: JSONArray()
        val items = parsePoolItems(arr)
        // closed is checked again on the main thread, because close() may run after parsing but
        // before this post executes.
        mainHandler.post {
            if (!closed) callback.onSnapshot(items)
        }
    }

    private fun parsePoolItems(arr: JSONArray): List<StockItem> {
        val items = ArrayList<StockItem>(arr.length())
        for (i in 0 until arr.length()) {
            // Skips array entries that are not objects. Entries whose code normalizes to blank are
            // also skipped below.
            val obj = arr.optJSONObject(i) ?: continue
            val rawCode = obj.optString("dm", obj.optString("code", "")).trim()
            val market = firstNonBlank(obj.optString("jys"), obj.optString("market"), obj.optString("exchange"))
            val code = normalizePoolDisplayCode(rawCode, market)
            if (code.isBlank()) continue
            // Falls back to the code, so every item has a non-blank name.
            val name = firstNonBlank(obj.optString("mc"), obj.optString("Mc"), obj.optString("name"), code)
            // opt().toString() keeps numbers in their JSON text form; a missing key becomes "".
            val price = obj.opt("p")?.toString()?.trim().orEmpty()
            val change = obj.opt("zf")?.toString()?.trim().orEmpty()
            val extra = buildPoolFieldsText(obj)
            items.add(StockItem(code, name, price, change, extra))
        }
        return items
    }

    private fun buildPoolFieldsText(obj: JSONObject): String {
        // The linked map fixes the display order. Both "lbc" and "Lbc" use the same title, so both
        // appear if a frame has both. "zf" is shown here as well as in change.
        val map = linkedMapOf(
            "zf" to "涨幅",
            "ztp" to "涨停价",
            "cje" to "成交额",
            "lt" to "流通市值",
            "zsz" to "总市值",
            "hs" to "换手率",
            "lbc" to "连板",
            "Lbc" to "连板",
            "fbt" to "首次封板",
            "lbt" to "最后封板",
            "zj" to "封单资金",
            "fba" to "板上成交额",
            "zbc" to "炸板次数",
            "tj" to "涨停统计",
            "hy" to "行业",
            "pe" to "市盈率",
            "zs" to "涨速",
            "nh" to "新高",
            "lb" to "量比",
            "kb" to "开板天数",
            "od" to "开板日期",
            "ipod" to "上市日期"
        )
        val parts = ArrayList<String>()
        map.forEach { (key, title) ->
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.opt(key)?.toString()?.trim().orEmpty()
                if (value.isNotBlank()) parts.add("$title:$value")
            }
        }
        // Example: zf=5.2 and hy="银行" give "涨幅:5.2，行业:银行". If no field matches, the result is "".
        return parts.joinToString("，")
    }

    private fun normalizePoolDisplayCode(rawCode: String, market: String): String {
        return StandardSecurityCode.normalizeExplicit(rawCode, market).orEmpty()
    }

    /**
     * Returns the first value that is non-blank after trimming, already trimmed, or "" when every
     * value is blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (v in values) {
            val t = v.trim()
            if (t.isNotBlank()) return t
        }
        return ""
    }

    private fun emitError(message: String) {
        mainHandler.post { if (!closed) callback.onError(message) }
    }

    companion object {
        private const val HEARTBEAT_MS = 30_000L
    }
}
