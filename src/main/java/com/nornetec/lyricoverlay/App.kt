/*
 * Sets up process-wide state when the app starts: it publishes itself through instance,
 * initialises Prefs, hooks crash logging and registers a quiet, badge-free notification channel.
 */
package com.nornetec.lyricoverlay

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Prefs.init(this)
        CrashLog.install(this)
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        ch.description = getString(R.string.channel_desc)
        ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
    }
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws because it is lateinit.
         */
        lateinit var instance: App
        const val CHANNEL = "overlay"
    }
}
