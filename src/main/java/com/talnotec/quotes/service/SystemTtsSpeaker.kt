package com.talnotec.quotes.service

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.talnotec.quotes.data.TtsVoiceConfigStore

/**
 * The app's one speaking voice: Android's TextToSpeech with the voice, volume, rate and pitch
 * saved in [TtsVoiceConfigStore]. The engine starts on the first [speak]; text asked for before it
 * is ready waits and is spoken once it is.
 */
object SystemTtsSpeaker {
    private var engine: TextToSpeech? = null
    private var ready = false
    private var volume = 1f
    private val waiting = mutableListOf<String>()
    private var utteranceSeq = 0

    /** Queues [text]; with [flush] whatever is still being spoken or waiting is dropped first. */
    @Synchronized
    fun speak(context: Context, text: String, flush: Boolean = false) {
        if (text.isBlank()) return
        // The first call creates the engine. Until its init callback reports success, ready stays
        // false and text is held in waiting.
        val tts = engine ?: start(context)
        // Flushing also drops text still waiting for the engine, so the flushed text is the first
        // one spoken once it is ready.
        if (flush) waiting.clear()
        if (!ready) {
            waiting += text
            return
        }
        say(tts, text, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD)
    }

    /** Stops speaking and drops the text still waiting. */
    @Synchronized
    fun stop() {
        waiting.clear()
        try { engine?.stop() } catch (e: Exception) {}
    }

    /**
     * Releases the engine and, if one was running, starts the system's current engine again with
     * the voice settings saved last; otherwise the next [speak] does.
     */
    @Synchronized
    fun reloadFromSystem(context: Context) {
        val running = engine != null
        try { engine?.stop() } catch (e: Exception) {}
        try { engine?.shutdown() } catch (e: Exception) {}
        engine = null
        // With ready false, text passed to speak is held until the new engine's callback.
        ready = false
        if (running) start(context)
    }

    private fun start(context: Context): TextToSpeech {
        val appContext = context.applicationContext
        var created: TextToSpeech? = null
        // The callback is handed this instance so onEngineReady can tell it apart from a newer
        // engine made by reloadFromSystem.
        created = TextToSpeech(appContext) { status -> onEngineReady(appContext, created, status) }
        engine = created
        return created
    }

    @Synchronized
    private fun onEngineReady(context: Context, tts: TextToSpeech?, status: Int) {
        // A late callback of an engine already released is ignored.
        if (tts == null || tts !== engine) return
        // On failure the waiting text is dropped and ready stays false.
        if (status != TextToSpeech.SUCCESS) {
            waiting.clear()
            return
        }
        ready = true
        applyProfile(context, tts)
        waiting.forEach { say(tts, it, TextToSpeech.QUEUE_ADD) }
        waiting.clear()
    }

    /** The selected profile, if any and enabled; its voice is matched by name among the engine's voices. */
    private fun applyProfile(context: Context, tts: TextToSpeech) {
        val profile = TtsVoiceConfigStore.loadSelectedProfile(context)?.takeIf { it.enabled }
        // Volume is not an engine setting: it is kept here and sent with every utterance in say. A
        // missing or disabled profile resets all three values to 1.
        volume = profile?.volume ?: 1f
        tts.setSpeechRate(profile?.speechRate ?: 1f)
        tts.setPitch(profile?.pitch ?: 1f)
        if (profile == null) return
        // If no voice has the saved id, the engine keeps its current voice.
        val voice = try { tts.voices.orEmpty().firstOrNull { it.name == profile.voiceId } } catch (e: Exception) { null }
        if (voice != null) {
            try { tts.voice = voice } catch (e: Exception) {}
        }
    }

    private fun say(tts: TextToSpeech, text: String, queueMode: Int) {
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        // The counter gives each utterance in this process its own id.
        tts.speak(text, queueMode, params, "watch_monitor_${utteranceSeq++}")
    }
}
