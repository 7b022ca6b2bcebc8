/*
 * Lets the user choose a voice from the device's default text-to-speech engine, tune its volume,
 * rate and pitch, hear a preview and save the result as a profile. onCreate wires the views and
 * sliders and then calls initPreviewTts, which builds a private TextToSpeech instance; its init
 * callback collects the engine's voices, and bindVoiceOptions turns them into radio buttons on the
 * UI thread. Selecting a voice loads that voice's stored profile into the sliders, and preview and
 * save both read the sliders back. The shared state is engineName, selectedVoiceId, voiceOptions
 * and ttsReady. After the system TTS settings screen is opened, onResume rebuilds the engine so
 * that changes made there show up.
 */
package com.talnotec.quotes.ui.watchlist

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.talnotec.quotes.R
import com.talnotec.quotes.data.TtsVoiceConfigStore
import com.talnotec.quotes.service.SystemTtsSpeaker
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.roundToInt

class TtsVoiceSettingsActivity : AppCompatActivity() {

    /**
     * voiceId and voiceName both hold the trimmed Voice.name. voiceId is the key used to find the
     * engine's Voice and the stored profile.
     */
    private data class VoiceOption(
        val voiceId: String,
        val voiceName: String,
        val localeTag: String,
        val networkRequired: Boolean
    )

    private lateinit var engineSummary: TextView
    private lateinit var selectedVoiceSummary: TextView
    private lateinit var voiceTip: TextView
    private lateinit var voiceGroup: RadioGroup
    private lateinit var currentVoiceName: TextView
    private lateinit var currentVoiceLocale: TextView
    private lateinit var volumeValue: TextView
    private lateinit var rateValue: TextView
    private lateinit var pitchValue: TextView
    private lateinit var volumeSlider: Slider
    private lateinit var rateSlider: Slider
    private lateinit var pitchSlider: Slider
    private lateinit var previewBtn: MaterialButton
    private lateinit var saveBtn: MaterialButton

    /**
     * Used only for previews. It is replaced on every initPreviewTts and shut down in onDestroy.
     */
    private var previewTts: TextToSpeech? = null
    /**
     * Set just before a settings intent is launched, so onResume knows to rebuild the engine. It
     * is cleared again if both intents fail.
     */
    private var openedSystemSettings = false
    /**
     * Becomes true only after a successful init callback. previewCurrentVoice refuses to speak
     * until then.
     */
    private var ttsReady = false
    /**
     * Holds the default engine's name, or a fallback label when the engine reports none.
     * TtsVoiceConfigStore uses it to key the saved selection and the profiles.
     */
    private var engineName: String = ""
    private var selectedVoiceId: String = ""
    /**
     * Mirrors, in the same order, the radio buttons currently in voiceGroup.
     */
    private val voiceOptions = mutableListOf<VoiceOption>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tts_voice_settings)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        engineSummary = findViewById(R.id.engine_summary)
        selectedVoiceSummary = findViewById(R.id.selected_voice_summary)
        voiceTip = findViewById(R.id.voice_tip)
        voiceGroup = findViewById(R.id.voice_group)
        currentVoiceName = findViewById(R.id.current_voice_name)
        currentVoiceLocale = findViewById(R.id.current_voice_locale)
        volumeValue = findViewById(R.id.volume_value)
        rateValue = findViewById(R.id.rate_value)
        pitchValue = findViewById(R.id.pitch_value)
        volumeSlider = findViewById(R.id.volume_slider)
        rateSlider = findViewById(R.id.rate_slider)
        pitchSlider = findViewById(R.id.pitch_slider)
        previewBtn = findViewById(R.id.preview_btn)
        saveBtn = findViewById(R.id.save_btn)

        // Volume moves by 1 within 0..100, and rate and pitch move by 10 within 50..200. These
        // match the ranges the touch listeners snap to.
        findViewById<MaterialButton>(R.id.volume_minus_btn).setOnClickListener {
            adjustSlider(volumeSlider, -1f, 0f, 100f, 1f)
        }
        findViewById<MaterialButton>(R.id.volume_plus_btn).setOnClickListener {
            adjustSlider(volumeSlider, 1f, 0f, 100f, 1f)
        }
        findViewById<MaterialButton>(R.id.rate_minus_btn).setOnClickListener {
            adjustSlider(rateSlider, -10f, 50f, 200f, 10f)
        }
        findViewById<MaterialButton>(R.id.rate_plus_btn).setOnClickListener {
            adjustSlider(rateSlider, 10f, 50f, 200f, 10f)
        }
        findViewById<MaterialButton>(R.id.pitch_minus_btn).setOnClickListener {
            adjustSlider(pitchSlider, -10f, 50f, 200f, 10f)
        }
        findViewById<MaterialButton>(R.id.pitch_plus_btn).setOnClickListener {
            adjustSlider(pitchSlider, 10f, 50f, 200f, 10f)
        }

        previewBtn.setOnClickListener { previewCurrentVoice() }
        saveBtn.setOnClickListener { saveCurrentVoiceConfig() }
        findViewById<MaterialButton>(R.id.open_system_tts_btn).setOnClickListener { openSystemTts() }

        // Volume is snapped on every change, not only on release. Assigning the snapped value can
        // fire this listener again, but the value then already equals its snap, so the equality
        // check ends the loop.
        volumeSlider.stepSize = 1f
        volumeSlider.addOnChangeListener { slider, value, _ ->
            val snapped = snapSliderValue(value, step = 1f, minValue = 0f, maxValue = 100f)
            if (slider.value != snapped) {
                slider.value = snapped
            }
            updatePercentLabel(volumeValue, snapped)
            updateSliderA11y(slider, "音量", snapped)
        }
        // Rate and pitch show the raw value while dragging. They are snapped only on release or by
        // the buttons.
        rateSlider.addOnChangeListener { slider, value, _ ->
            updatePercentLabel(rateValue, value)
            updateSliderA11y(slider, "语速", value)
        }
        pitchSlider.addOnChangeListener { slider, value, _ ->
            updatePercentLabel(pitchValue, value)
            updateSliderA11y(slider, "音调", value)
        }
        // Snaps each slider to its grid when the finger lifts. For example, rate released at 137
        // gives 137/10 = 13.7, which rounds to 14 and becomes 140.
        volumeSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = Unit

            override fun onStopTrackingTouch(slider: Slider) {
                slider.value = snapSliderValue(slider.value, step = 1f, minValue = 0f, maxValue = 100f)
            }
        })
        rateSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = Unit

            override fun onStopTrackingTouch(slider: Slider) {
                slider.value = snapSliderValue(slider.value, step = 10f, minValue = 50f, maxValue = 200f)
            }
        })
        pitchSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = Unit

            override fun onStopTrackingTouch(slider: Slider) {
                slider.value = snapSliderValue(slider.value, step = 10f, minValue = 50f, maxValue = 200f)
            }
        })

        initPreviewTts()
    }

    override fun onResume() {
        super.onResume()
        // The engine is rebuilt only when returning from system settings, not on every resume.
        if (openedSystemSettings) {
            openedSystemSettings = false
            initPreviewTts()
        }
    }

    override fun onDestroy() {
        // Each teardown call swallows its own exception, so shutdown still runs if stop fails.
        try { previewTts?.stop() } catch (e: Exception) {}
        try { previewTts?.shutdown() } catch (e: Exception) {}
        previewTts = null
        super.onDestroy()
    }

    /**
     * Resets every piece of voice state and the UI to placeholders before the new engine reports
     * back. Setting the slider values also runs their change listeners.
     */
    private fun initPreviewTts() {
        ttsReady = false
        engineName = ""
        selectedVoiceId = ""
        voiceOptions.clear()
        engineSummary.text = "正在读取..."
        selectedVoiceSummary.text = "已选：系统默认"
        voiceTip.visibility = View.VISIBLE
        voiceTip.text = "读取中..."
        voiceGroup.removeAllViews()
        currentVoiceName.text = "未选择"
        currentVoiceLocale.text = "语言 --"

        volumeSlider.value = 100f
        rateSlider.value = 100f
        pitchSlider.value = 100f
        updatePercentLabel(volumeValue, 100f)
        updatePercentLabel(rateValue, 100f)
        updatePercentLabel(pitchValue, 100f)
        updateSliderA11y(volumeSlider, "音量", 100f)
        updateSliderA11y(rateSlider, "语速", 100f)
        updateSliderA11y(pitchSlider, "音调", 100f)

        // Preview and save stay disabled until bindVoiceOptions has a non-empty voice list.
        previewBtn.isEnabled = false
        saveBtn.isEnabled = false

        // The previous engine is stopped and released before it is replaced, so only one preview
        // instance stays alive.
        try { previewTts?.stop() } catch (e: Exception) {}
        try { previewTts?.shutdown() } catch (e: Exception) {}
        previewTts = null

        previewTts = TextToSpeech(this) { status ->
            if (isFinishing || isDestroyed) return@TextToSpeech

            if (status != TextToSpeech.SUCCESS) {
                runOnUiThread {
                    engineSummary.text = "语音引擎初始化失败"
                    voiceTip.visibility = View.VISIBLE
                    voiceTip.text = "读取失败"
                }
                return@TextToSpeech
            }

            // Reads the field rather than a captured reference. If onDestroy has already cleared
            // it, nothing is bound.
            val activeTts = previewTts ?: return@TextToSpeech
            ttsReady = true
            engineName = activeTts.defaultEngine?.trim().orEmpty().ifBlank { "系统默认引擎" }
            // The engine's active voice is only the third choice in resolveSelectedVoiceId.
            val currentVoiceId = activeTts.voice?.name?.trim().orEmpty()
            val options = collectVoiceOptions(activeTts)

            runOnUiThread {
                bindVoiceOptions(options, currentVoiceId)
            }
        }
    }

    /**
     * Sorts Chinese voices first (false sorts before true), then by the display name of the
     * locale, then by voice name. It then drops blank or repeated names, keeping the first in sort
     * order. If any Chinese voices remain, only those are returned; otherwise all voices are
     * returned. When the engine lists no voices, it falls back to the engine's current voice
     * alone, and otherwise returns an empty list.
     */
    private fun collectVoiceOptions(engine: TextToSpeech): List<VoiceOption> {
        val sortedVoices = engine.voices.orEmpty()
            .sortedWith(
                compareBy<Voice>(
                    { !it.locale.isChineseLocale() },
                    { it.locale?.toLanguageTag().orEmpty().displayLocale() },
                    { it.name }
                )
            )

        val options = mutableListOf<VoiceOption>()
        val seenIds = linkedSetOf<String>()
        sortedVoices.forEach { voice ->
            val voiceName = voice.name?.trim().orEmpty()
            // seenIds.add returns false for a name already taken, so duplicates are skipped.
            if (voiceName.isBlank() || !seenIds.add(voiceName)) {
                return@forEach
            }
            options += VoiceOption(
                voiceId = voiceName,
                voiceName = voiceName,
                localeTag = voice.locale?.toLanguageTag().orEmpty(),
                networkRequired = voice.isNetworkConnectionRequired
            )
        }

        // For example, voices tagged zh-CN, zh-TW and en-US yield only the two zh options.
        val chineseOnly = options.filter { it.localeTag.isChineseTag() }
        if (chineseOnly.isNotEmpty()) {
            return chineseOnly
        }
        if (options.isNotEmpty()) {
            return options
        }

        // Reached only when the engine's voice list is null, empty or has only blank names.
        val defaultVoice = engine.voice
        val defaultVoiceName = defaultVoice?.name?.trim().orEmpty()
        if (defaultVoiceName.isNotBlank()) {
            options += VoiceOption(
                voiceId = defaultVoiceName,
                voiceName = defaultVoiceName,
                localeTag = defaultVoice?.locale?.toLanguageTag().orEmpty(),
                networkRequired = false
            )
        }
        return options
    }

    /**
     * Runs on the UI thread. With an empty list it shows a tip and returns early, leaving preview
     * and save disabled.
     */
    private fun bindVoiceOptions(options: List<VoiceOption>, currentVoiceId: String) {
        voiceOptions.clear()
        voiceOptions.addAll(options)
        engineSummary.text = engineName
        voiceGroup.removeAllViews()

        if (options.isEmpty()) {
            voiceTip.visibility = View.VISIBLE
            voiceTip.text = "暂无语音库"
            selectedVoiceSummary.text = "已选：系统默认"
            return
        }

        voiceTip.visibility = View.GONE
        val initialSelectedId = resolveSelectedVoiceId(
            options = options,
            currentVoiceId = currentVoiceId
        )
        selectedVoiceId = initialSelectedId

        // isChecked is set before the listener is attached, so the initial check does not call
        // onVoiceSelected. The explicit call after the loop loads the first profile. RadioGroup
        // unchecks the other buttons when one is tapped.
        options.forEach { option ->
            val radio = RadioButton(this).apply {
                id = View.generateViewId()
                text = buildVoiceOptionLabel(option)
                isChecked = option.voiceId == initialSelectedId
                minHeight = dp(52)
                buttonTintList = ContextCompat.getColorStateList(
                    this@TtsVoiceSettingsActivity,
                    R.color.colorPrimary
                )
                setTextColor(ContextCompat.getColor(this@TtsVoiceSettingsActivity, R.color.colorOnBackground))
                textSize = 15f
                setPadding(dp(4), dp(8), dp(4), dp(8))
                contentDescription = buildVoiceA11yLabel(option)
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) onVoiceSelected(option.voiceId)
                }
            }
            voiceGroup.addView(radio)
        }

        onVoiceSelected(initialSelectedId)
        previewBtn.isEnabled = true
        saveBtn.isEnabled = true
    }

    /**
     * Picks, in order: the saved voice if it is still offered, then the first Chinese voice, then
     * the engine's current voice if it is offered, then the first option. Because
     * collectVoiceOptions returns only Chinese voices whenever there are any, the current-voice
     * branch matters only when none are Chinese. options must be non-empty, or first() throws;
     * bindVoiceOptions ensures this.
     */
    private fun resolveSelectedVoiceId(options: List<VoiceOption>, currentVoiceId: String): String {
        val savedVoiceId = TtsVoiceConfigStore.loadSelectedVoiceId(this, engineName)
        val availableIds = options.map { it.voiceId }.toSet()
        val firstChineseVoiceId = options.firstOrNull { it.localeTag.isChineseTag() }?.voiceId.orEmpty()

        return when {
            savedVoiceId.isNotBlank() && savedVoiceId in availableIds -> savedVoiceId
            firstChineseVoiceId.isNotBlank() -> firstChineseVoiceId
            currentVoiceId.isNotBlank() && currentVoiceId in availableIds -> currentVoiceId
            else -> options.first().voiceId
        }
    }

    /**
     * selectedVoiceId is updated even if no option matches, and in that case the labels and
     * sliders keep their old values. Otherwise the stored profile, or the store's default, is
     * pushed into the sliders and labels.
     */
    private fun onVoiceSelected(voiceId: String) {
        selectedVoiceId = voiceId
        val option = voiceOptions.firstOrNull { it.voiceId == voiceId } ?: return
        val profile = TtsVoiceConfigStore.loadProfileOrDefault(
            context = this,
            engineName = engineName,
            voiceId = option.voiceId,
            voiceName = option.voiceName,
            localeTag = option.localeTag
        )
        currentVoiceName.text = option.voiceName
        currentVoiceLocale.text = "语言 ${option.localeTag.displayLocale()}"
        selectedVoiceSummary.text = "已选：${option.voiceName}"
        // Stored values are clamped and scaled to percent. For example, volume 0.8 becomes 80 and
        // speech rate 1.5 becomes 150.
        volumeSlider.value = volumeToPercent(profile.volume)
        rateSlider.value = factorToPercent(profile.speechRate)
        pitchSlider.value = factorToPercent(profile.pitch)
        updatePercentLabel(volumeValue, volumeSlider.value)
        updatePercentLabel(rateValue, rateSlider.value)
        updatePercentLabel(pitchValue, pitchSlider.value)
        updateSliderA11y(volumeSlider, "音量", volumeSlider.value)
        updateSliderA11y(rateSlider, "语速", rateSlider.value)
        updateSliderA11y(pitchSlider, "音调", pitchSlider.value)
    }

    /**
     * Applies the current slider values to the preview engine only. Nothing is saved.
     */
    private fun previewCurrentVoice() {
        val engine = previewTts
        if (!ttsReady || engine == null) {
            Toast.makeText(this, "语音引擎还未准备好", Toast.LENGTH_SHORT).show()
            return
        }
        val option = voiceOptions.firstOrNull { it.voiceId == selectedVoiceId }
        if (option == null) {
            Toast.makeText(this, "请先选择语音库", Toast.LENGTH_SHORT).show()
            return
        }

        val targetVolume = percentToVolume(volumeSlider.value)
        val targetRate = percentToFactor(rateSlider.value)
        val targetPitch = percentToFactor(pitchSlider.value)

        // Matches by exact name. If no engine voice matches, the preview plays with whichever
        // voice the engine already has.
        val targetVoice = engine.voices.orEmpty().firstOrNull { it.name == option.voiceId }
        if (targetVoice != null) {
            try {
                engine.voice = targetVoice
            } catch (e: Exception) {
                Toast.makeText(this, "切换语音库失败：${e.message}", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Rate and pitch stay set on the engine for later previews. Volume is passed per utterance
        // through the params bundle.
        engine.setSpeechRate(targetRate)
        engine.setPitch(targetPitch)

        val text = "这是${option.voiceName}的试播声音"
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, targetVolume)
        }
        // QUEUE_FLUSH cuts off any preview still playing. Only an immediate ERROR return is
        // reported; later playback failures are not.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "tts_preview") == TextToSpeech.ERROR) {
            Toast.makeText(this, "试听失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the profile from the current sliders, using percent/100 with clamping. The store
     * saves it and selects it, SystemTtsSpeaker reloads, and the activity ends with RESULT_OK. A
     * voice must be selected, which is possible only after bindVoiceOptions has filled
     * voiceOptions.
     */
    private fun saveCurrentVoiceConfig() {
        val option = voiceOptions.firstOrNull { it.voiceId == selectedVoiceId }
        if (option == null) {
            Toast.makeText(this, "请先选择语音库", Toast.LENGTH_SHORT).show()
            return
        }
        val profile = TtsVoiceConfigStore.TtsVoiceProfile(
            engineName = engineName,
            voiceId = option.voiceId,
            voiceName = option.voiceName,
            localeTag = option.localeTag,
            volume = percentToVolume(volumeSlider.value),
            speechRate = percentToFactor(rateSlider.value),
            pitch = percentToFactor(pitchSlider.value),
            enabled = true
        )
        TtsVoiceConfigStore.saveProfileAndSelect(this, profile)
        SystemTtsSpeaker.reloadFromSystem(this)
        Toast.makeText(this, "语音配置已保存", Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Tries the system TTS settings action first and the engine's check-data action second. The
     * flag is set before each launch so onResume rebuilds the engine afterwards.
     */
    private fun openSystemTts() {
        try {
            openedSystemSettings = true
            startActivity(Intent("com.android.settings.TTS_SETTINGS"))
        } catch (e: Exception) {
            try {
                openedSystemSettings = true
                startActivity(Intent("android.speech.tts.engine.CHECK_TTS_DATA"))
            } catch (e1: Exception) {
                openedSystemSettings = false
                Toast.makeText(this, "无法打开系统TTS设置", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Clamps, then snaps. For example, rate 200 + 10 gives 210, which is clamped to 200. Rate 137
     * − 10 gives 127, which snaps to 130.
     */
    private fun adjustSlider(
        slider: Slider,
        delta: Float,
        minValue: Float,
        maxValue: Float,
        step: Float
    ) {
        val target = (slider.value + delta).coerceIn(minValue, maxValue)
        slider.value = snapSliderValue(target, step = step, minValue = minValue, maxValue = maxValue)
    }

    private fun updatePercentLabel(view: TextView, percent: Float) {
        view.text = "${percent.roundToInt()}%"
    }

    /**
     * stateDescription exists only from API 30. On older versions only the title is announced, not
     * the percentage.
     */
    private fun updateSliderA11y(slider: Slider, title: String, percent: Float) {
        val state = "${percent.roundToInt()}%"
        slider.contentDescription = title
        if (Build.VERSION.SDK_INT >= 30) {
            slider.stateDescription = state
        }
    }

    private fun buildVoiceOptionLabel(option: VoiceOption): String {
        val locale = option.localeTag.displayLocale()
        val networkSuffix = if (option.networkRequired) "，联网语音" else ""
        return "${option.voiceName}（$locale$networkSuffix）"
    }

    private fun buildVoiceA11yLabel(option: VoiceOption): String {
        val locale = option.localeTag.displayLocale()
        return if (option.networkRequired) {
            "${option.voiceName}，$locale，联网语音"
        } else {
            "${option.voiceName}，$locale"
        }
    }

    /**
     * A blank tag gives a default-language label. Otherwise the locale's name is rendered for
     * Locale.CHINA, falling back to the raw tag when that name is blank or the lookup throws.
     */
    private fun String.displayLocale(): String {
        val raw = trim()
        if (raw.isBlank()) return "默认语言"
        return try {
            Locale.forLanguageTag(raw).getDisplayName(Locale.CHINA).ifBlank { raw }
        } catch (e: Exception) {
            raw
        }
    }

    /**
     * Compares the language code exactly, whereas isChineseTag checks only a prefix of the tag
     * string.
     */
    private fun Locale?.isChineseLocale(): Boolean {
        return this?.language?.trim().orEmpty().lowercase(Locale.ROOT) == "zh"
    }

    private fun String.isChineseTag(): Boolean {
        return trim().lowercase(Locale.ROOT).startsWith("zh")
    }

    /**
     * Maps slider percent 50..200 to factor 0.5..2.0. For example, 120 gives 1.2, and any value
     * outside the range is clamped.
     */
    private fun percentToFactor(percent: Float): Float {
        return (percent / 100f).coerceIn(0.5f, 2.0f)
    }

    /**
     * Maps 0..100 to 0..1, which is the range KEY_PARAM_VOLUME accepts.
     */
    private fun percentToVolume(percent: Float): Float {
        return (percent / 100f).coerceIn(0f, 1f)
    }

    private fun factorToPercent(value: Float): Float {
        return value.coerceIn(0.5f, 2.0f) * 100f
    }

    private fun volumeToPercent(value: Float): Float {
        return value.coerceIn(0f, 1f) * 100f
    }

    /**
     * Rounds to the nearest multiple of step and then clamps. For example, 47 with step 10 gives
     * 4.7, which rounds to 5 and becomes 50; 0.4 with step 1 becomes 0.
     */
    private fun snapSliderValue(value: Float, step: Float, minValue: Float, maxValue: Float): Float {
        val snapped = (value / step).roundToInt() * step
        return snapped.coerceIn(minValue, maxValue)
    }

    /**
     * Rounds half-up to one decimal and removes trailing zeros, so 1.25 gives "1.3" and 2.0 gives
     * "2". NaN or infinity make BigDecimal throw, and then toString is used.
     */
    private fun formatFloat(value: Float): String {
        return try {
            BigDecimal(value.toDouble())
                .setScale(1, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString()
        } catch (e: Exception) {
            value.toString()
        }
    }

    /**
     * Truncates toward zero. For example, 52 at density 2.75 gives 143 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
