/*
 * Drives the app end to end under Robolectric through the Host helpers. The tests start and stop
 * the overlay service from the main screen and check the boot receiver and the crash log. They
 * follow a fake YouTube session into synced lyrics with tap-to-seek, share and pause, turn
 * media-session use off, and change settings on a running overlay, including a kept drag position.
 * Fake players are real MediaSession controllers whose shadows carry package, metadata and state
 * and are added to MediaSessionManager's active list. Host.end() runs after each test.
 */
package com.nornetec.lyricoverlay

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.nornetec.lyricoverlay.ui.OverlayView
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The shell's jobs from the app's start: overlay and notification, media player, settings, drag, share, crash, boot. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Conditions are handed to Host.until with a limit in seconds, 20 by default, and its Boolean
     * result is what the tests assert.
     */
    private fun until(sec: Double = 20.0, ok: () -> Boolean) = Host.until(sec, ok)
    /**
     * Launches with notification permission alone, unlike StartRun, which also asks for the
     * microphone.
     */
    private fun launch() = Host.launch(Manifest.permission.POST_NOTIFICATIONS)
    private fun overlay() = Host.overlay()
    /**
     * The overlay is a window view, so its position, size, gravity and flags live in
     * WindowManager.LayoutParams.
     */
    private fun OverlayView.lp() = layoutParams as WindowManager.LayoutParams
    /** The line the overlay's engine shows now. */
    private fun line() = OverlayService.engine!!.currentLine()?.text
    /**
     * Channel ids of the posted notifications, used to see one notification while the service runs
     * and none after it stops.
     */
    private fun channels() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification.channelId }

    /** A finger tap at height [y] dp, mid-width. */
    private fun OverlayView.tapAt(y: Float) {
        // Heights are given in dp and converted with the display density, and x is mid-width so
        // the tap lands inside the view.
        val t = SystemClock.uptimeMillis(); val x = width / 2f; val py = y * resources.displayMetrics.density
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, py, 0))
        // DOWN and UP at the same point 50 ms apart, with no MOVE in between.
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, py, 0))
    }

    /**
     * The three-argument setState stamps the state with the current elapsedRealtime, so the
     * position counts from now. ACTION_SEEK_TO advertises that the player can seek.
     */
    private fun state(st: Int, ms: Long) = PlaybackState.Builder().setActions(PlaybackState.ACTION_SEEK_TO).setState(st, ms, 1f).build()
    private fun meta(title: String) = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build()

    /** A real session's controller as a player in [pkg] publishes it, added to the active sessions. */
    private fun session(pkg: String, title: String, st: PlaybackState): MediaController {
        val c = MediaSession(app, pkg).controller
        // The package name makes the session read as coming from [pkg], which the YouTube tests
        // rely on.
        shadowOf(c).setPackageName(pkg); shadowOf(c).setMetadata(meta(title)); shadowOf(c).setPlaybackState(st)
        // The shadowed MediaSessionManager returns only the controllers added here as active
        // sessions.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        return c
    }

    @After fun end() = Host.end()

    @Test
    fun startStopBootAndCrashLog() {
        val main = launch()
        main.tap(R.id.start)
        assertTrue(until { overlay() != null && OverlayService.running })
        // While running, exactly one notification is posted and it is on App.CHANNEL. After stop,
        // the list is empty.
        assertEquals(listOf(App.CHANNEL), channels())
        main.tap(R.id.start)
        assertTrue(until { overlay() == null && !OverlayService.running })
        assertEquals(emptyList<String>(), channels())

        // With overlay_enabled true but start_on_boot false, a boot broadcast must leave the
        // service off. Once start_on_boot is true, the same broadcast starts it.
        Prefs.raw().edit().putBoolean("start_on_boot", false).putBoolean("overlay_enabled", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.pass(1.0)
        assertFalse(OverlayService.running)
        Prefs.raw().edit().putBoolean("start_on_boot", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(until { OverlayService.running && overlay() != null })

        // An uncaught exception on a thread named worker. The log is read right after join(), so
        // the crash record must be written before the thread dies.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        val log = CrashLog.file(app).readText()
        // The log text is the failure message, so a wrong format shows what was actually written.
        assertTrue(log, log.startsWith("FATAL") && "thread=worker" in log && "IllegalStateException: boom" in log)
    }

    @Test
    fun mediaSessionLinesSeekShareAndPause() {
        val seeks = ArrayList<Long>()
        // Taken before the session is built. The expected position later is 20 s plus the seconds
        // since this point.
        val t0 = SystemClock.elapsedRealtime()
        val c = session("com.google.android.youtube", "Paper Lanterns (Official Video) | The Quiet Hours",
            state(PlaybackState.STATE_PLAYING, 20_000))
        // The player's end of the transport controls: it seeks and reports playing from there.
        ReflectionHelpers.setField(c, "mSessionBinder", Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(ISessionController::class.java)) { _, m, a ->
            if (m.name == "seekTo") { seeks += a[1] as Long; shadowOf(c).setPlaybackState(state(PlaybackState.STATE_PLAYING, a[1] as Long)) }
            // Every binder call, seekTo included, returns null. Only seekTo records its second
            // argument and reports playing from that point.
            null })
        // Starting the overlay is expected to pick up the playing YouTube session with no manual
        // entry.
        launch().tap(R.id.start)
        // The synced copy, which may come after an early plain one.
        assertTrue(until { overlay()?.state?.lyrics?.synced == true })
        val v = overlay()!!
        // The video title is cleaned down to the song name.
        assertEquals("Paper Lanterns", v.state.title)
        // 0.3 s of slack covers time that passed between t0 and the state stamp.
        assertEquals(20 + (SystemClock.elapsedRealtime() - t0) / 1000.0, v.positionProvider()!!, 0.3)
        assertEquals("Every window holds a candle", line())

        v.tapAt(52f)            // reveals the controls
        // Runs the pending layout without advancing time.
        shadowOf(Looper.getMainLooper()).idle()   // one layout pass, no time passing
        assertEquals("the revealed row must be laid out", v.desiredHeight(), v.height)
        Host.pass(0.5)
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        // The line below the current one is due at 27 s. Tapping it must send exactly one
        // seekTo(27000), and the player then reporting 27 s makes the engine show that line.
        v.tapAt(74f)            // the next line, due at 27 s
        assertEquals(listOf(27_000L), seeks)
        assertTrue(until(2.0) { line() == "Every street a quiet number" })

        // The started activity carries the actual send intent in EXTRA_INTENT, and the image comes
        // as a content URI.
        v.host!!.onShare()
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Left open: closing the descriptor under Robolectric needs --add-opens java.base/java.io.
        val png = BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri))
        // The shared image decodes as a 1080 × 1080 bitmap.
        assertEquals(1080 to 1080, png.width to png.height)

        // Paused at 28 s: within 3 s the overlay shows paused, and its position then stays within
        // 0.05 s over a further second.
        shadowOf(c).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 28_000))
        assertTrue(until(3.0) { v.state.paused })
        val held = v.positionProvider()!!
        Host.pass(1.0)
        assertTrue("a paused player must keep the lyrics paused", v.state.paused)
        assertEquals(held, v.positionProvider()!!, 0.05)
    }

    @Test
    fun useMediaSessionOffLeavesThePlayerAlone() {
        session("com.google.android.youtube", "Paper Lanterns (Official Video) | The Quiet Hours", state(PlaybackState.STATE_PLAYING, 20_000))
        launch().tap(R.id.start)
        assertTrue(until { overlay()?.state?.title == "Paper Lanterns" })
        // As SettingsActivity does on a change while the overlay runs.
        Prefs.raw().edit().putBoolean("use_media_session", false).commit()
        OverlayService.start(app, "refresh")
        assertTrue(until(2.0) { overlay()!!.state.title.isEmpty() && !overlay()!!.state.authorized })
    }

    @Test
    fun settingsApplyLiveAndDragIsKept() {
        val main = launch()
        main.tap(R.id.start)
        Host.pass(0.3)
        // The track is typed by hand, and its lyrics' first line arrives in Latin letters before
        // the script setting changes.
        main.manual("Chandni Raat - Arjun Mehra")
        assertTrue(until { overlay()?.state?.lyrics != null })
        val v = overlay()!!
        assertEquals("Chand ki roshni men", v.state.lyrics!!.lines[0].text)

        main.tap(R.id.settings)
        // The settings screen is built from the intent the main screen started, and its preference
        // fragment sits in android.R.id.content.
        val set = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val frag = set.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // Setting the value through the preference stands in for a user choice. The running
        // overlay must re-render the same lyrics in Devanagari without a restart.
        frag.findPreference<ListPreference>("lyrics_script")!!.value = "devanagari"
        assertTrue(until { v.state.lyrics?.lines?.get(0)?.text == "चाँद की रोशनी में" })

        // Default placement is top, centred horizontally.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, v.lp().gravity)
        frag.findPreference<ListPreference>("position")!!.value = "bottom"
        assertTrue(until(2.0) { v.lp().gravity == Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL })
        // Each size check compares with the height just before it, so only the direction of change
        // is asserted.
        val h = v.lp().height
        frag.findPreference<SeekBarPreference>("font_sp")!!.value = 30
        assertTrue(until(2.0) { v.lp().height > h })
        val big = v.lp().height
        frag.findPreference<SwitchPreferenceCompat>("compact")!!.isChecked = true
        assertTrue(until(2.0) { v.lp().height < big })
        // Pass-through shows up as FLAG_NOT_TOUCHABLE on the window.
        frag.findPreference<SwitchPreferenceCompat>("pass_through")!!.isChecked = true
        assertTrue(until(2.0) { v.lp().flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0 })
        // Opacity 60 with ghost on gives a view alpha of 0.6, checked after a draw pass.
        frag.findPreference<SeekBarPreference>("ghost_opacity")!!.value = 60
        frag.findPreference<SwitchPreferenceCompat>("ghost")!!.isChecked = true
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        assertEquals(0.6f, v.alpha, 0.001f)

        // Two drag steps, then drag end. Afterwards gravity is TOP|START, so x and y are offsets
        // from the top-left.
        v.host!!.onDrag(30, 40); v.host!!.onDrag(5, 5); v.host!!.onDragEnd()
        val at = v.lp().x to v.lp().y
        assertEquals(Gravity.TOP or Gravity.START, v.lp().gravity)
        // Stopping and starting again must bring back the same x, y and gravity, so the dragged
        // place outlives a single overlay run.
        main.tap(R.id.start)
        assertTrue(until { overlay() == null })
        main.tap(R.id.start)
        assertTrue(until { overlay() != null })
        assertEquals(at, overlay()!!.lp().x to overlay()!!.lp().y)
        assertEquals(Gravity.TOP or Gravity.START, overlay()!!.lp().gravity)
    }
}
