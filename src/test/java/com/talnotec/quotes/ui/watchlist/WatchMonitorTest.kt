/*
 * Robolectric tests drive the price-alert, auto-broadcast and voice-settings screens against
 * StandinServer and check what WatchMonitorService then does. Each screen hands an intent to
 * startService, and runStartedService builds the service from that intent, so a test must act on a
 * screen before calling it. The tests then check the service's effects: hit records and trigger
 * flags in WatchMonitorStore, posted notifications, and the phrases the shadow TextToSpeech was
 * asked to speak. Expected prices and percentages are always read from Market, so they follow
 * whatever quotes the server serves.
 */
package com.talnotec.quotes.ui.watchlist

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.talnotec.quotes.R
import com.talnotec.quotes.data.ApiClient
import com.talnotec.quotes.data.LoginStore
import com.talnotec.quotes.data.TtsVoiceConfigStore
import com.talnotec.quotes.data.WatchMonitorStore
import com.talnotec.quotes.ui.profile.waitFor
import com.talnotec.quotes.service.SystemTtsSpeaker
import com.talnotec.quotes.service.WatchMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import standin.Accounts
import standin.Market
import standin.StandinServer
import standin.WatchlistRoutes
import java.time.Duration
import java.util.Locale

/** Price alerts, auto-broadcast and the TTS voice, through their screens and WatchMonitorService. */
@RunWith(RobolectricTestRunner::class)
class WatchMonitorTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before every test, so the server is up before any screen or service asks it for
        // quotes or accounts.
        StandinServer.start()
        // Reloads the shared speaker in every test, so a voice profile or engine from an earlier
        // test does not carry over.
        SystemTtsSpeaker.reloadFromSystem(app)
    }

    /**
     * The screens read their stock from these two extras; setup() takes the activity through
     * create, start and resume, so views are ready on return.
     */
    private fun <T : Activity> open(type: Class<T>, code: String, name: String): T =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("extra_stock_code", code).putExtra("extra_stock_name", name))
            .setup().get()

    /** The service as the screen started it (the intent it handed to startService). */
    private fun runStartedService(): WatchMonitorService {
        // Takes the oldest startService intent Robolectric recorded, so each call consumes one
        // start, and checks that it targets WatchMonitorService.
        val started = shadowOf(app).nextStartedService
        assertEquals(WatchMonitorService::class.java.name, started.component?.className)
        // Delivers that same intent to a freshly created service with startId 1, in the order the
        // system would use: create first, then start command.
        return Robolectric.buildService(WatchMonitorService::class.java, started).create().startCommand(0, 1).get()
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<MaterialButton>(id).performClick()

    @Test
    fun alertScreenStartsMonitorThatRecordsAndNotifiesCrossing() {
        val price = Market.quote("600519.sh")!!.close
        // One below the close and formatted to two places, e.g. close 1500.00 gives "1499.00"; the
        // price already sits above the upper bound, so the first check must fire "up".
        val target = String.format(Locale.ROOT, "%.2f", price - 1)
        val screen = open(AlertMonitorActivity::class.java, "600519.sh", "贵州茅台")
        screen.findViewById<EditText>(R.id.up_input).setText(target)
        click(screen, R.id.confirm_btn)
        assertTrue(screen.isFinishing)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("为保证后台播报和预警稳定，请允许忽略电池优化，并允许后台运行。", prompt.findViewById<TextView>(android.R.id.message)!!.text.toString())
        runStartedService()

        // Records are keyed by the bare code "600519", without the ".sh" suffix the screen was
        // opened with.
        waitFor("the hit record") { WatchMonitorStore.loadAlertHitRecords(app, "600519").isNotEmpty() }
        val hit = WatchMonitorStore.loadAlertHitRecords(app, "600519").single()
        // The hit price recorded is the market close, not the typed target.
        assertEquals("up" to price, hit.triggerType to hit.hitPrice)
        assertTrue(WatchMonitorStore.loadAlertConfig(app, "600519")!!.upTriggered)
        // single() also proves exactly one notification was posted for one crossing.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("价格预警：贵州茅台", shadowOf(notification).contentTitle)

        val again = open(AlertMonitorActivity::class.java, "600519.sh", "贵州茅台")
        assertEquals(target, again.findViewById<EditText>(R.id.up_input).text.toString())
        val records = again.findViewById<TextView>(R.id.records_text)
        // The record line joins the target and the trigger price with two spaces.
        assertTrue(records.text.toString(), records.text.contains("上涨到$target  触发价$price"))
        click(again, R.id.clear_record_btn)
        assertEquals("暂无达标记录", records.text.toString())
        // Asked once; confirming again within six hours asks no more.
        click(again, R.id.confirm_btn)
        assertTrue(again.isFinishing)
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }

    @Test
    fun priceInsideBoundsRecordsNothingAndMonitorStopsWhenLastTaskIsCleared() {
        // The bounds below are the close plus and minus 0.01, so this stock's price lies strictly
        // between them and must never trigger.
        val inside = Market.quote("000858.sz")!!.close
        val crossed = Market.quote("600519.sh")!!.close
        WatchMonitorStore.saveAlertConfig(app, WatchMonitorStore.PriceAlertConfig("000858", "五粮液", inside + 0.01, inside - 0.01, true))
        // A price that reaches a bound exactly counts as crossing it.
        WatchMonitorStore.saveAlertConfig(app, WatchMonitorStore.PriceAlertConfig("600519", "贵州茅台", null, crossed, true))
        // Started without any screen; runStartedService picks up the intent this call issued.
        WatchMonitorService.startOrRefresh(app)
        val service = runStartedService()

        waitFor("the crossing of the other stock") { WatchMonitorStore.loadAlertHitRecords(app, "600519").isNotEmpty() }
        // Without a code the store returns every record, so single() shows that 000858 recorded
        // nothing.
        assertEquals("down", WatchMonitorStore.loadAlertHitRecords(app).single().triggerType)
        assertFalse(WatchMonitorStore.loadAlertConfig(app, "000858")!!.let { it.upTriggered || it.downTriggered })

        click(open(AlertMonitorActivity::class.java, "000858.sz", "五粮液"), R.id.clear_btn)
        // Clearing one alert while another stays enabled must not call stopService.
        assertNull("another alert is still active", shadowOf(app).nextStoppedService)
        click(open(AlertMonitorActivity::class.java, "600519.sh", "贵州茅台"), R.id.clear_btn)
        assertEquals(WatchMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Advances the main looper two seconds so the instance built above runs its next pass;
        // with both alerts cleared it is expected to call stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue("the running service sees no task and stops", shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun autoBroadcastQueuesServerWatchlistAndSpeaksEachQuote() {
        Accounts.createUser("13800000007", "pass1234")
        val session = ApiClient.loginV1("13800000007", "pass1234", "test")
        // Stores the server-issued token, so the broadcast screen loads this user's watchlist.
        LoginStore.saveSession(app, session.userId, session.phone, session.token, "")
        WatchlistRoutes.addItem("13800000007", "600519.sh", "贵州茅台")
        WatchlistRoutes.addItem("13800000007", "000858.sz", "五粮液")
        val screen = open(AutoBroadcastActivity::class.java, "600519.sh", "贵州茅台")
        val queue = screen.findViewById<LinearLayout>(R.id.queue_container)
        // Checking that the second child is a CheckBox makes the wait end on the loaded rows, not
        // on any other child.
        waitFor("the server watchlist") { queue.childCount == 2 && queue.getChildAt(1) is CheckBox }
        // The stock the screen was opened with comes preselected; the second one is ticked by
        // hand.
        assertTrue((queue.getChildAt(0) as CheckBox).isChecked)
        (queue.getChildAt(1) as CheckBox).isChecked = true
        assertEquals("已选择 2 只", screen.findViewById<TextView>(R.id.queue_count).text.toString())
        click(screen, R.id.minus_btn)
        click(screen, R.id.confirm_btn)
        // Selected configs keep the queue's order.
        assertEquals(listOf("600519", "000858"), WatchMonitorStore.loadAutoConfigs(app).filter { it.selected }.map { it.stockCode })
        assertEquals(9, WatchMonitorStore.loadAutoConfigs(app).first().intervalSec)
        assertTrue(WatchMonitorStore.isAutoBroadcastRunning(app))
        runStartedService()

        waitFor("the speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init listener is fired by hand with SUCCESS; nothing is expected to be spoken before
        // this.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Builds each expected phrase. For example, close 1500 with changePct 1.234 rounds to 1.23
        // and gives "贵州茅台，现价1500.00，涨1.23%". A negative pct uses "，跌" with its absolute value, and
        // exactly 0.0 gives "，平盘".
        val spoken = listOf("600519.sh" to "贵州茅台", "000858.sz" to "五粮液").map { (code, name) ->
            val bar = Market.quote(code)!!
            val pct = Market.round2(bar.changePct)
            val trend = if (pct > 0) "，涨" else "，跌"
            "$name，现价${String.format(Locale.ROOT, "%.2f", bar.close)}" +
                if (pct == 0.0) "，平盘" else trend + String.format(Locale.ROOT, "%.2f", kotlin.math.abs(pct)) + "%"
        }
        // Both stocks are spoken once each, in queue order.
        assertEquals(spoken, tts.spokenTextList)

        click(open(AutoBroadcastActivity::class.java, "600519.sh", "贵州茅台"), R.id.stop_btn)
        assertFalse(WatchMonitorStore.isAutoBroadcastRunning(app))
        assertEquals(WatchMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun voiceSettingsOfferChineseVoicesPreviewAndSaveTheProfileTheSpeakerUses() {
        // Locale.CHINA yields the tag "zh-CN" that the saved profile is expected to hold.
        val chinese = Voice("zh-cn-voice-a", Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(chinese)
        ShadowTextToSpeech.addVoice(Voice("en-us-voice-b", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val screen = Robolectric.buildActivity(TtsVoiceSettingsActivity::class.java).setup().get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Runs whatever the screen posted to the main thread after init, so the voice list is
        // filled.
        shadowOf(Looper.getMainLooper()).idle()

        val voices = screen.findViewById<RadioGroup>(R.id.voice_group)
        assertEquals("only the Chinese voice is offered", 1, voices.childCount)
        repeat(5) { click(screen, R.id.rate_plus_btn) }
        repeat(3) { click(screen, R.id.volume_minus_btn) }
        assertEquals("150%", screen.findViewById<TextView>(R.id.rate_value).text.toString())
        click(screen, R.id.preview_btn)
        assertEquals("这是zh-cn-voice-a的试播声音", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        click(screen, R.id.save_btn)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val profile = TtsVoiceConfigStore.loadSelectedProfile(app)!!
        assertEquals(listOf("zh-cn-voice-a", "zh-CN"), listOf(profile.voiceId, profile.localeTag))
        assertEquals(1.5f, profile.speechRate, 0.001f)

        // speak creates a new engine, so the last shadow instance after this call belongs to the
        // speaker, not the settings screen.
        SystemTtsSpeaker.speak(app, "测试播报")
        val speaker = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speaker.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("测试播报", speaker.lastSpokenText)
        assertEquals(chinese, speaker.currentVoice)
        // The saved volume reaches the engine through the KEY_PARAM_VOLUME entry of the speak
        // params.
        assertEquals(0.97f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
    }
}
