package com.nornetec.lyricoverlay

import android.Manifest
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): Android's part done by the host. Starts the app from its launcher activity,
 * grants its permissions, feeds the microphone from -Dwav=FILE, taps start (and types -Dmanual="Title -
 * Artist"), lets -Dseconds pass and prints what the screens show whenever it changes.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        System.getProperty("wav")?.takeIf { it.isNotEmpty() }?.let { Host.mic(Host.wav(File(it))) }
        val main = Host.launch(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        main.tap(R.id.start)
        Host.pass(0.5)
        System.getProperty("manual")?.takeIf { it.isNotEmpty() }?.let { main.manual(it) }
        var shown = ""
        var tenths = 0
        Host.pass(System.getProperty("seconds", "30").toDouble()) {
            tenths++
            val now = screen(main)
            if (now != shown) { shown = now; println("%5.1fs  %s".format(tenths / 10.0, now)) }
        }
    }

    private fun screen(main: MainActivity): String {
        val status = main.findViewById<TextView>(R.id.status).text.toString().replace("\n", " / ")
        val overlay = Host.overlay()?.takeIf { it.visibility == View.VISIBLE } ?: return "main: $status | overlay: hidden"
        val st = overlay.state
        val line = OverlayService.engine?.currentLine()?.text
        return "main: $status | overlay: ${st.status} | ${st.title}${if (st.artist.isEmpty()) "" else " · " + st.artist}" +
            " | ${line ?: "-"}"
    }
}
