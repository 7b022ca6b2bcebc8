/*
 * Posts to the fragment's main handler a step that clears the refresh-requested flag, then reloads
 * categories and watch data if the fragment is still added with a view; a collected fragment skips
 * everything.
 */
package com.talnotec.quotes.ui.watchlist

import java.lang.ref.WeakReference

internal class RefreshCodeTableAction(
    private val fragmentRef: WeakReference<WatchlistFragment>
) : () -> Unit {
    override fun invoke() {
        val fragment = fragmentRef.get() ?: return
        fragment.mainHandler.post {
            fragment.codeTableRefreshRequested = false
            if (fragment.isAdded && fragment.view != null) {
                fragment.loadCategoriesAndWatch()
            }
        }
    }
}
