/*
 * Persists text-to-speech voice profiles and the currently selected engine and voice in a private
 * SharedPreferences file, with all profiles kept as one JSON array string. Each read goes through
 * loadSettings, which parses, filters and clamps the stored entries. saveProfileAndSelect reloads
 * that state, upserts one profile, marks it selected and hands everything to writeSettings.
 * Profiles are keyed by the pair of engine name and voice id, and buildSelectedSummary turns the
 * selected one into a short display line.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.content.SharedPreferences
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

object TtsVoiceConfigStore {

    private const val PREF = "tts_voice_config_store"
    private const val KEY_SELECTED_ENGINE = "selected_engine_name"
    private const val KEY_SELECTED_VOICE = "selected_voice_id"
    private const val KEY_PROFILES = "voice_profiles"

    /**
     * Volume is kept within 0 to 1 and speech rate and pitch within 0.5 to 2 on both load and
     * save, but a direct constructor call does not enforce these ranges.
     */
    data class TtsVoiceProfile(
        val engineName: String,
        val voiceId: String,
        val voiceName: String,
        val localeTag: String,
        val volume: Float,
        val speechRate: Float,
        val pitch: Float,
        val enabled: Boolean = true
    )

    /**
     * selectedEngineName and selectedVoiceId may be blank, and they need not match any entry in
     * profiles.
     */
    data class TtsVoiceSettings(
        val selectedEngineName: String,
        val selectedVoiceId: String,
        val profiles: List<TtsVoiceProfile>
    )

    fun loadSettings(context: Context): TtsVoiceSettings {
        val sp = pref(context)
        /**
         * A missing key yields an empty string, so an absent array and a blank one both end in an
         * empty profile list.
         */
        val raw = sp.getString(KEY_PROFILES, "").orEmpty().trim()
        val profiles = if (raw.isBlank()) {
            emptyList()
        } else {
            try {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        // Non-object elements and entries lacking an engine name or voice id are
                        // skipped rather than failing the whole parse.
                        val obj = arr.optJSONObject(i) ?: continue
                        val engineName = obj.optString("engineName", "").trim()
                        val voiceId = obj.optString("voiceId", "").trim()
                        if (engineName.isBlank() || voiceId.isBlank()) continue

                        // Stored numbers are clamped, so a saved speechRate of 3.0 loads as 2.0,
                        // and a missing or blank voiceName falls back to the voice id.
                        add(
                            TtsVoiceProfile(
                                engineName = engineName,
                                voiceId = voiceId,
                                voiceName = obj.optString("voiceName", voiceId).trim().ifBlank { voiceId },
                                localeTag = obj.optString("localeTag", "").trim(),
                                volume = obj.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f),
                                speechRate = obj.optDouble("speechRate", 1.0).toFloat().coerceIn(0.5f, 2.0f),
                                pitch = obj.optDouble("pitch", 1.0).toFloat().coerceIn(0.5f, 2.0f),
                                enabled = obj.optBoolean("enabled", true)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON discards every profile, while the selected engine and voice are
                // still read below.
                emptyList()
            }
        }

        return TtsVoiceSettings(
            selectedEngineName = sp.getString(KEY_SELECTED_ENGINE, "").orEmpty().trim(),
            selectedVoiceId = sp.getString(KEY_SELECTED_VOICE, "").orEmpty().trim(),
            profiles = profiles
        )
    }

    fun loadSelectedVoiceId(context: Context, engineName: String): String {
        val settings = loadSettings(context)
        // The voice id is returned only when the stored engine equals the trimmed argument;
        // otherwise an empty string means no selection for that engine.
        return if (settings.selectedEngineName == engineName.trim()) settings.selectedVoiceId else ""
    }

    fun loadSelectedProfile(context: Context): TtsVoiceProfile? {
        val settings = loadSettings(context)
        // A selection whose profile is absent from the list also yields null through firstOrNull.
        if (settings.selectedEngineName.isBlank() || settings.selectedVoiceId.isBlank()) return null
        return settings.profiles.firstOrNull {
            it.engineName == settings.selectedEngineName && it.voiceId == settings.selectedVoiceId
        }
    }

    fun loadProfile(context: Context, engineName: String, voiceId: String): TtsVoiceProfile? {
        val key = engineName.trim()
        val voice = voiceId.trim()
        // Blank keys return null without reading preferences.
        if (key.isBlank() || voice.isBlank()) return null
        return loadSettings(context).profiles.firstOrNull {
            it.engineName == key && it.voiceId == voice
        }
    }

    /**
     * Uses neutral values of 1 for volume, rate and pitch, and the display name falls back to the
     * trimmed voice id when blank.
     */
    fun defaultProfile(
        engineName: String,
        voiceId: String,
        voiceName: String,
        localeTag: String
    ): TtsVoiceProfile {
        return TtsVoiceProfile(
            engineName = engineName.trim(),
            voiceId = voiceId.trim(),
            voiceName = voiceName.trim().ifBlank { voiceId.trim() },
            localeTag = localeTag.trim(),
            volume = 1f,
            speechRate = 1f,
            pitch = 1f,
            enabled = true
        )
    }

    fun loadProfileOrDefault(
        context: Context,
        engineName: String,
        voiceId: String,
        voiceName: String,
        localeTag: String
    ): TtsVoiceProfile {
        // A stored profile wins over the supplied name and locale, which are used only when no
        // match exists.
        return loadProfile(context, engineName, voiceId)
            ?: defaultProfile(engineName, voiceId, voiceName, localeTag)
    }

    fun saveProfileAndSelect(context: Context, profile: TtsVoiceProfile) {
        // Normalizing first makes the stored key the same trimmed form that the lookups compare
        // against.
        val normalized = profile.copy(
            engineName = profile.engineName.trim(),
            voiceId = profile.voiceId.trim(),
            voiceName = profile.voiceName.trim().ifBlank { profile.voiceId.trim() },
            localeTag = profile.localeTag.trim(),
            volume = profile.volume.coerceIn(0f, 1f),
            speechRate = profile.speechRate.coerceIn(0.5f, 2.0f),
            pitch = profile.pitch.coerceIn(0.5f, 2.0f)
        )

        // The list comes from loadSettings, so entries it dropped during parsing are not written
        // back.
        val settings = loadSettings(context)
        val current = settings.profiles.toMutableList()
        // Replacing in place keeps the profile's position in the list, and a new pair is appended
        // at the end.
        val idx = current.indexOfFirst {
            it.engineName == normalized.engineName && it.voiceId == normalized.voiceId
        }
        if (idx >= 0) {
            current[idx] = normalized
        } else {
            current.add(normalized)
        }

        // Saving always makes this profile the selected one.
        writeSettings(
            context = context,
            settings = TtsVoiceSettings(
                selectedEngineName = normalized.engineName,
                selectedVoiceId = normalized.voiceId,
                profiles = current
            )
        )
    }

    fun buildSelectedSummary(context: Context): String {
        // With no matching selected profile, a fixed fallback label is shown instead.
        val profile = loadSelectedProfile(context) ?: return "系统默认语音"
        // For volume 0.756, rate 1.25 and pitch 1.0, the line shows the voice name followed by
        // 75%, 1.3 and 1.
        return "${profile.voiceName}  音${formatPercent(profile.volume)}  速${formatFloat(profile.speechRate)}  调${formatFloat(profile.pitch)}"
    }

    private fun writeSettings(context: Context, settings: TtsVoiceSettings) {
        val arr = JSONArray()
        settings.profiles.forEach { profile ->
            val obj = JSONObject()
            obj.put("engineName", profile.engineName)
            obj.put("voiceId", profile.voiceId)
            obj.put("voiceName", profile.voiceName)
            obj.put("localeTag", profile.localeTag)
            obj.put("volume", profile.volume)
            obj.put("speechRate", profile.speechRate)
            obj.put("pitch", profile.pitch)
            obj.put("enabled", profile.enabled)
            arr.put(obj)
        }

        // All three keys go through one editor so they are committed together, and apply writes to
        // disk in the background.
        pref(context).edit()
            .putString(KEY_SELECTED_ENGINE, settings.selectedEngineName.trim())
            .putString(KEY_SELECTED_VOICE, settings.selectedVoiceId.trim())
            .putString(KEY_PROFILES, arr.toString())
            .apply()
    }

    private fun formatFloat(value: Float): String {
        return try {
            // The exact double is rounded half up to one decimal and trailing zeros are removed,
            // so 1.25 gives 1.3 and 1.0 gives 1.
            BigDecimal(value.toDouble()).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        } catch (e: Exception) {
            value.toString()
        }
    }

    private fun formatPercent(value: Float): String {
        // Multiplying by 100 and truncating with toInt turns 0.756 into 75%.
        return try {
            "${(value.coerceIn(0f, 1f) * 100).toInt()}%"
        } catch (e: Exception) {
            "100%"
        }
    }

    /**
     * MODE_PRIVATE limits the preferences file to this app.
     */
    private fun pref(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
