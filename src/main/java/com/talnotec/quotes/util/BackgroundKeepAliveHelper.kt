/*
 * Asks the user, at most once per interval, to exempt the app from battery optimization, offering
 * a system route and a device-specific route. maybePrompt reads and stores the last prompt time in
 * private shared preferences before it shows the dialog. Each button builds an ordered list of
 * candidate intents and passes it to startFirstResolvable, which launches the first one that
 * resolves and otherwise does nothing.
 */
package com.talnotec.quotes.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

object BackgroundKeepAliveHelper {

    private const val PREF_NAME = "background_keep_alive_helper"
    private const val KEY_LAST_PROMPT_AT = "last_prompt_at"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val PROMPT_INTERVAL_MS = 6 * 60 * 60 * 1000L

    fun maybePrompt(activity: AppCompatActivity) {
        // A finishing or destroyed activity cannot host the dialog, so the method returns before
        // any time is recorded.
        if (activity.isFinishing || activity.isDestroyed) return

        val now = System.currentTimeMillis()
        val sharedPreferences = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A default of 0 means the first run always passes the interval check, because now minus 0
        // is far more than six hours.
        val lastPromptAt = sharedPreferences.getLong(KEY_LAST_PROMPT_AT, 0L)

        // Skip when prompted recently, or when the app is already exempt from battery optimizations
        if ((now - lastPromptAt) < PROMPT_INTERVAL_MS || isIgnoringBatteryOptimizations(activity)) {
            return
        }

        // The time is saved before the dialog is shown, so the interval restarts whichever button
        // is chosen, or if none is.
        sharedPreferences.edit().putLong(KEY_LAST_PROMPT_AT, now).apply()

        AlertDialog.Builder(activity)
            .setTitle("后台保护")
            .setMessage(buildMessage())
            .setPositiveButton("系统设置") { _, _ -> openSystemBatterySettings(activity) }
            .setNeutralButton("厂商设置") { _, _ -> openManufacturerSettings(activity) }
            .setNegativeButton("稍后", null)
            .show()
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // With no power manager the app counts as exempt, so no prompt is shown.
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return true
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun buildMessage(): String {
        return if (isHuaweiOrHonor()) {
            "为保证后台播报和预警稳定，请关闭电池优化，并把应用启动改成手动管理，打开自动启动、关联启动、后台活动。"
        } else {
            "为保证后台播报和预警稳定，请允许忽略电池优化，并允许后台运行。"
        }
    }

    private fun openSystemBatterySettings(activity: AppCompatActivity) {
        val packageUri = Uri.parse("package:${activity.packageName}")
        val candidates = mutableListOf<Intent>()

        // The direct exemption request goes first only while the app is not yet exempt; otherwise
        // the general optimization list leads.
        if (!isIgnoringBatteryOptimizations(activity)) {
            candidates += Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = packageUri
            }
        }
        candidates += Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        candidates += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = packageUri
        }

        startFirstResolvable(activity, candidates)
    }

    private fun openManufacturerSettings(activity: AppCompatActivity) {
        val candidates = mutableListOf<Intent>()

        // Vendor screens are tried first only on devices whose manufacturer or brand matches; the
        // app details screen is the fallback on every device.
        if (isHuaweiOrHonor()) {
            candidates += Intent().apply {
                component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
            candidates += Intent().apply {
                component = ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
            }
            candidates += Intent("huawei.intent.action.HSM_PROTECTED_APPS")
        }

        candidates += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${activity.packageName}")
        }

        startFirstResolvable(activity, candidates)
    }

    // Launches the first intent in order that some activity can handle
    private fun startFirstResolvable(activity: AppCompatActivity, intents: List<Intent>) {
        val packageManager = activity.packageManager
        val intent = intents.firstOrNull {
            // The flag is added to each intent as it is checked, so the intent that gets launched
            // always carries it.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.resolveActivity(packageManager) != null
        } ?: return
        activity.startActivity(intent)
    }

    private fun isHuaweiOrHonor(): Boolean {
        // orEmpty and a root-locale lowercase make the substring checks case-insensitive and
        // tolerant of null values.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        return manufacturer.contains("huawei") ||
            manufacturer.contains("honor") ||
            brand.contains("huawei") ||
            brand.contains("honor")
    }
}
