package com.nornetec.lyricoverlay

import android.Manifest
import android.app.Activity
import android.view.View
import com.nornetec.lyricoverlay.audio.AudioCapture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Internal audio: after the capture consent, the song other apps play is heard with the microphone silent. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @After fun end() = Host.end()

    @Test
    fun identifiesWhatOtherAppsPlay() {
        Host.stubs()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        Host.sound(ShortArray(0), Host.song("lanterns", 40, 30))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.start).performClick()
        Host.pass(0.5)
        main.findViewById<View>(R.id.capture).performClick()
        val consent = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, CaptureAudioManager.consent())
        val engine = OverlayService.engine!!
        var waited = 0
        while (engine.state.value.title.isEmpty() && waited++ < 200) Host.pass(0.1)
        assertEquals(AudioCapture.Source.PLAYBACK, engine.capture.source)
        assertEquals("internal audio", engine.state.value.listenSource)
        assertEquals("Paper Lanterns", engine.state.value.title)
    }
}
