package com.nornetec.lyricoverlay

import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts as Android starts it: App, then the launcher activity on its layout. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromLauncherActivity() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL))
        assertEquals("Overlay off", main.findViewById<TextView>(R.id.status).text.toString())
        assertEquals("Listen: auto", main.findViewById<TextView>(R.id.listen_mode).text.toString())
    }
}
