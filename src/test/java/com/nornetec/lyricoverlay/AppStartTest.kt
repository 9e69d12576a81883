/*
 * Boots the app from the package's launch intent and checks the start-up wiring. It covers the
 * launcher component, the notification channel App registers, the main screen's first status
 * texts, and what the settings and microphone buttons start.
 */
package com.nornetec.lyricoverlay

import android.Manifest
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts as Android starts it: App, then the launcher activity on its layout. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromLauncherActivity() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The channel is checked before any overlay is started, so it must be made during start-up
        // itself.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL))
        assertEquals("Overlay off", main.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Listen: auto", main.findViewById<TextView>(R.id.listen_mode).text.toString())
        main.tap(R.id.settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.tap(R.id.perm_mic)
        // The microphone button requests exactly one permission, RECORD_AUDIO, and nothing
        // alongside it.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }
}
