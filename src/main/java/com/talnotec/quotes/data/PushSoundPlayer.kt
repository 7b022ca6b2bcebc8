/*
 * Plays one of two bundled sounds for push notices. Each call creates a fresh MediaPlayer on the
 * main thread and releases it when playback ends or fails.
 */
package com.talnotec.quotes.data

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.talnotec.quotes.R

object PushSoundPlayer {

    private const val TAG = "PushSoundPlayer"

    private val mainHandler = Handler(Looper.getMainLooper())

    fun playNewNotification(context: Context) {
        play(context, R.raw.new_notification)
    }

    fun playStrategyUpdate(context: Context) {
        play(context, R.raw.strategy_update)
    }

    private fun play(context: Context, resId: Int) {
        val appContext = context.applicationContext
        // Posting moves player creation to the main thread, since callers such as socket callbacks
        // run on other threads.
        mainHandler.post {
            try {
                val player = MediaPlayer.create(appContext, resId) ?: return@post
                player.setOnCompletionListener { it.release() }
                // Returning true marks the error as handled, so the completion listener does not
                // also run after this release.
                player.setOnErrorListener { mp, _, _ ->
                    mp.release()
                    true
                }
                player.start()
            } catch (ex: Exception) {
                Log.w(TAG, "play failed: ${ex.message}")
            }
        }
    }
}
