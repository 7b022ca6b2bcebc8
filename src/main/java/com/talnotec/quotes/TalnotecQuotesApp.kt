package com.talnotec.quotes

import android.app.Application
import com.talnotec.quotes.data.AppUpgradeManager
import com.talnotec.quotes.data.SessionRefresher
import com.talnotec.quotes.data.ThemeModeStore

/**
 * The application: keeps the instance that data/ uses as a Context, and runs the start-up parts
 * that nothing else calls.
 */
class TalnotecQuotesApp : Application() {
    companion object {
        lateinit var instance: TalnotecQuotesApp
    }

    override fun onCreate() {
        super.onCreate()
        // Set first: code in data/ reaches its Context through instance, and the calls below may
        // already need it.
        instance = this
        AppUpgradeManager.handleUpgrade(this)
        ThemeModeStore.applyTheme(this)
        SessionRefresher.refreshOnAppStart(this)
    }
}
