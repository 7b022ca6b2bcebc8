/*
 * Compares the stored version code with the installed one; on an upgrade from a recorded version
 * it empties the cache directory and clears LoginStore UI cache, then stores the new code.
 */
package com.talnotec.quotes.data

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

object AppUpgradeManager {
    private const val PREF = "app_upgrade_state"
    private const val KEY_LAST_VERSION_CODE = "last_version_code"

    fun handleUpgrade(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val lastVersionCode = sharedPreferences.getInt(KEY_LAST_VERSION_CODE, 0)
        // If the package lookup fails, the stored code is reused, so nothing is cleared or saved.
        val currentVersionCode = runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        }.getOrDefault(lastVersionCode)

        // A stored 0 means no record, so going from 0 to 5 clears nothing, while going from 4 to 5
        // clears.
        if (lastVersionCode in 1..<currentVersionCode) {
            clearAppCache(context.cacheDir)
            LoginStore.clearUiCacheOnUpgrade(context)
        }

        if (lastVersionCode != currentVersionCode) {
            sharedPreferences.edit().putInt(KEY_LAST_VERSION_CODE, currentVersionCode).apply()
        }
    }

    private fun clearAppCache(dir: File?) {
        if (dir == null || !dir.exists()) return
        dir.listFiles()?.forEach { file ->
            runCatching { deleteRecursively(file) }
        }
    }

    private fun deleteRecursively(file: File) {
        // Children are deleted first because delete fails on a non-empty directory.
        if (file.isDirectory) {
            file.listFiles()?.forEach { child -> deleteRecursively(child) }
        }
        file.delete()
    }
}
