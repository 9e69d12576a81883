/*
 * Plays the song only on the internal-audio path while the microphone gets an empty array, which
 * reads as silence. It then grants capture consent through CaptureAudioManager and waits for the
 * engine to name the song, which can only have been heard through playback capture.
 */
package com.nornetec.lyricoverlay

import android.Manifest
import android.app.Activity
import com.nornetec.lyricoverlay.audio.AudioCapture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Internal audio: after the capture consent, the song other apps play is heard with the microphone silent. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @After fun end() = Host.end()

    @Test
    fun identifiesWhatOtherAppsPlay() {
        Host.sound(ShortArray(0), Host.song("lanterns", 40, 30))
        val main = Host.launch(Manifest.permission.RECORD_AUDIO)
        main.tap(R.id.start)
        Host.pass(0.5)
        main.tap(R.id.capture)
        val consent = shadowOf(main).nextStartedActivityForResult
        // Returning RESULT_OK with the consent extras completes the activity-for-result that the
        // capture tap started.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, CaptureAudioManager.consent())
        val engine = OverlayService.engine!!
        Host.until { engine.state.value.title.isNotEmpty() }
        assertEquals(AudioCapture.Source.PLAYBACK, engine.capture.source)
        assertEquals("internal audio", engine.state.value.listenSource)
        assertEquals("Paper Lanterns", engine.state.value.title)
    }
}
