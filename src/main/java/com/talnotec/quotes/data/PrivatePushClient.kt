/*
 * Keeps one private push WebSocket open for a logged-in user and turns incoming frames into
 * symbol-table updates and stored notices. ensureStarted fetches credentials on a background
 * thread and opens the socket. The listener authenticates on open and routes each text frame to
 * handleMessage. The started, manualStop, socket and generation fields are shared between the
 * caller, that thread, OkHttp callbacks and the main-thread reconnect handler. Each close or
 * failure of the current socket schedules another start, so only stop ends reconnecting.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object PrivatePushClient {

    private const val TAG = "PrivatePushClient"
    private const val WS_URL = "wss://quotes-push.example/ws/private"

    /**
     * Pings every 25 seconds keep the connection checked, and a read timeout of 0 means OkHttp
     * never times out while waiting for frames on this long-lived socket.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Reconnect attempts are posted here, so the delayed ensureStarted runs on the main thread.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())

    /**
     * True from the moment a start begins until it fails, its socket closes or fails, or stop
     * runs; meanwhile it turns repeated ensureStarted calls into no-ops.
     */
    @Volatile
    private var started = false

    /**
     * Set by stop and cleared by ensureStarted; while it is set, scheduleReconnect posts nothing.
     */
    @Volatile
    private var manualStop = false

    /**
     * Written only for the latest generation; sends go through it and are dropped while it is
     * null.
     */
    @Volatile
    private var socket: WebSocket? = null

    // Bumped by each start and stop, so a start thread or socket callback that a later start or
    // stop has overtaken can tell that it is stale.
    @Volatile
    private var generation = 0

    fun ensureStarted(context: Context) {
        val appContext = context.applicationContext
        if (started) {
            return
        }
        manualStop = false
        // Set before the thread starts so that calls arriving while credentials load return early;
        // every early exit below clears it again so a later call can retry.
        started = true
        // This start's generation, checked before the socket opens and again in the listener
        // callbacks.
        val run = synchronized(this) { ++generation }

        // The login checks, device id and token lookup run on a new thread, not the caller's.
        Thread {
            try {
                if (!LoginStore.isLoggedIn(appContext)) {
                    started = false
                    return@Thread
                }
                val token = LoginStore.getToken(appContext)
                if (token.isBlank()) {
                    started = false
                    return@Thread
                }
                val deviceId = ApiClient.resolvePushDeviceId(appContext)
                // With forceRefresh false, a token ApiClient already holds may be reused; the same
                // token is sent again in the auth frame on open.
                val socketAccessToken = ApiClient.getOrRefreshMarketPushAccessToken(
                    context = appContext,
                    loginToken = token,
                    forceRefresh = false,
                )
                // The result of Endpoint.map is the base address; the token, device id and fixed
                // client type and symbols values go into the query string.
                val wsUrl = Uri.parse(Endpoint.map(WS_URL))
                    .buildUpon()
                    .appendQueryParameter("access_token", socketAccessToken)
                    .appendQueryParameter("device_id", deviceId)
                    .appendQueryParameter("client_type", "mobile")
                    .appendQueryParameter("symbols", "1")
                    .build()
                    .toString()
                val request = Request.Builder().url(wsUrl).build()
                // Connection happens asynchronously; the listener's onOpen sends the auth frame. After
                // a stop() or newer start while this thread fetched the token, no socket is opened.
                synchronized(this) {
                    if (run == generation) {
                        socket = client.newWebSocket(request, listener(appContext, socketAccessToken, deviceId, run))
                    }
                }
            } catch (ex: Exception) {
                // Any exception here clears started but schedules no reconnect, so only a later
                // ensureStarted call retries.
                Log.w(TAG, "start failed: ${ex.message}")
                started = false
            }
        }.start()
    }

    /**
     * manualStop blocks reconnects and pending ones are removed. The generation bump happens
     * before close, so the old socket's later onClosed or onFailure is ignored. Code 1000 is the
     * WebSocket normal closure.
     */
    fun stop() {
        manualStop = true
        started = false
        reconnectHandler.removeCallbacksAndMessages(null)
        synchronized(this) {
            generation++
            socket?.close(1000, "stop")
            socket = null
        }
    }

    fun sendRead(context: Context, noticeId: Long, noticeNo: String) {
        // The local store is marked first; when no socket is open the read frame is simply not
        // sent.
        PushNotificationStore.markRead(context, noticeId, noticeNo)
        sendAction(noticeId, noticeNo, "read")
    }

    /**
     * Called only from handleMessage, for notices that ask for an ack.
     */
    private fun sendAck(context: Context, noticeId: Long, noticeNo: String) {
        PushNotificationStore.markAcked(context, noticeId, noticeNo)
        sendAction(noticeId, noticeNo, "ack")
    }

    /**
     * Unset fields (id 0 or below, blank number) are left out. For example, id 0, number N1 and
     * action read give 009 followed by a JSON object holding only notice_no and action.
     */
    private fun sendAction(noticeId: Long, noticeNo: String, action: String) {
        val message = JSONObject()
        if (noticeId > 0) {
            message.put("notice_id", noticeId)
        }
        if (noticeNo.isNotBlank()) {
            message.put("notice_no", noticeNo)
        }
        message.put("action", action)
        socket?.send("009,$message")
    }

    private fun listener(
        context: Context,
        accessToken: String,
        deviceId: String,
        run: Int,
    ): WebSocketListener {
        return object : WebSocketListener() {
            /**
             * The auth frame repeats the query-string token and device id under camelCase keys.
             */
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val auth = JSONObject().apply {
                    put("accessToken", accessToken)
                    put("deviceId", deviceId)
                }
                webSocket.send("002,$auth")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // An error while parsing or storing one frame is logged, and the socket keeps
                    // running.
                    handleMessage(context, text)
                } catch (ex: Exception) {
                    Log.w(TAG, "message failed: ${ex.message}")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "push failed: ${t.message}")
                // A socket from before the latest start or stop leaves the current one alone.
                if (run != generation) return
                socket = null
                // Clearing started lets the delayed ensureStarted get past its early return.
                started = false
                scheduleReconnect(context)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (run != generation) return
                socket = null
                started = false
                scheduleReconnect(context)
            }
        }
    }

    private fun scheduleReconnect(context: Context) {
        if (manualStop) {
            return
        }
        val appContext = context.applicationContext
        // At most one reconnect stays pending; a newer failure replaces an earlier scheduled one.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectHandler.postDelayed(
            { ensureStarted(appContext) },
            3000L,
        )
    }

    // Frames have the form "<code>,<json>"
    private fun handleMessage(context: Context, raw: String) {
        val text = raw.trim()
        val separator = text.indexOf(',')
        // Rejects frames with no comma or with an empty code. For example, " 006,{}" trims to code
        // 006 and body {}.
        if (separator <= 0) {
            return
        }
        val code = text.substring(0, separator)
        val jsonText = text.substring(separator + 1).trim()
        // Only JSON object bodies go on, and frames with other codes fall through the when and are
        // ignored.
        if (jsonText.isBlank() || !jsonText.startsWith("{")) {
            return
        }
        when (code) {
            "006" -> {
            val payload = JSONObject(jsonText)
            // The code table is reloaded only when applyPush reports a change.
            val changed = MarketSymbolRepository.applyPush(context, payload)
            if (changed) {
                ApiClient.reloadStandardCodeTableFromLocalStore(context)
            }
            }
            "008" -> {
            val item = PushNotificationStore.parseIncoming(jsonText)
            // A cancel marks the stored notice cancelled and stops here, so it is never upserted, sounded
            // or acked.
            if (item.type == "notice_cancel" || item.status.equals("cancelled", ignoreCase = true)) {
                PushNotificationStore.cancel(context, item.noticeId, item.noticeNo)
                return
            }
            // Checked before the upsert, since afterwards the item would always be found; a repeat
            // delivery is stored again but plays no sound.
            val isNew = !hasStoredNotification(context, item)
            PushNotificationStore.upsert(context, item)
            if (isNew) {
                if (item.bizType.equals("strategy_update", ignoreCase = true)) {
                    PushSoundPlayer.playStrategyUpdate(context)
                } else {
                    PushSoundPlayer.playNewNotification(context)
                }
            }
            // An ack goes out for every non-cancel notice that asks for one, repeat deliveries
            // included.
            if (item.needAck) {
                sendAck(context, item.noticeId, item.noticeNo)
            }
            }
        }
    }

    /**
     * Matches on a positive id or a non-blank number, either one being enough, and scans the whole
     * stored list on each call.
     */
    private fun hasStoredNotification(context: Context, item: PushNotificationItem): Boolean {
        return PushNotificationStore.load(context).any { saved ->
            (item.noticeId > 0 && saved.noticeId == item.noticeId) ||
                (item.noticeNo.isNotBlank() && saved.noticeNo == item.noticeNo)
        }
    }
}
