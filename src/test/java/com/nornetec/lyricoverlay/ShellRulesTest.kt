/*
 * Checks, under Robolectric, the rules behind following a media player. It covers which active
 * session MediaWatcher follows and what position it reports, how Titles splits video-style titles
 * into title and artist and flags video-like sources, and how PlaybackClock takes new anchors.
 * Fake players are real MediaSession controllers whose shadows carry metadata and state. Time
 * moves only when the main looper is idled, which keeps the expected positions exact.
 */
package com.nornetec.lyricoverlay

import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import com.nornetec.lyricoverlay.media.MediaWatcher
import com.nornetec.lyricoverlay.media.NowPlaying
import com.nornetec.lyricoverlay.recognition.Titles
import com.nornetec.lyricoverlay.sync.PlaybackClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the media-player job rests on: session choice and position, title cleaning, clock anchoring. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private fun meta(title: String) = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build()
    /** A state reported 2 s ago at [ms]. */
    private fun state(st: Int, ms: Long, speed: Float = 1f) =
        PlaybackState.Builder().setActions(PlaybackState.ACTION_SEEK_TO)
            .setState(st, ms, speed, SystemClock.elapsedRealtime() - 2000).build()
    /**
     * Advances the main looper, and with it SystemClock, by [sec] seconds, running whatever falls
     * due in that span.
     */
    private fun idle(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    @Test
    fun mediaWatcherPicksPlayingSessionAndItsPosition() {
        val app = RuntimeEnvironment.getApplication()
        val msm = shadowOf(app.getSystemService(MediaSessionManager::class.java))
        // Two sessions are registered, paused first and playing second, and only the second
        // controller is kept so its callbacks can be driven later. Both report 30 s at speed 1.5,
        // stamped 2 s ago.
        val (_, playing) = listOf("Harbour Lights" to PlaybackState.STATE_PAUSED, "Paper Lanterns" to PlaybackState.STATE_PLAYING)
            .map { (t, st) -> MediaSession(app, t).controller.also {
                shadowOf(it).setMetadata(meta(t)); shadowOf(it).setPlaybackState(state(st, 30_000, 1.5f)); msm.addController(it) } }
        val seen = ArrayList<NowPlaying?>()
        // Every NowPlaying the watcher announces, null included, is collected so the last one can
        // be checked.
        val w = MediaWatcher(app) { seen += it }
        assertTrue(w.start())
        // The playing session wins over the paused one, even though the paused one was added
        // first.
        assertEquals("Paper Lanterns", w.current!!.title)
        // Extrapolated position: 30 s plus 2 s elapsed × 1.5 speed = 33 s, the same from current
        // and from position().
        assertEquals(33.0, w.current!!.positionSec!!, 0.01)
        assertEquals(33.0, w.position()!!.first, 0.01)

        // Paused at 30 s with its stamp 2 s back. A paused player is not extrapolated, so 30 s is
        // expected rather than 32 s.
        shadowOf(playing).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 30_000))
        // Gives the callback its turn on the main looper before the checks.
        idle(1)
        assertFalse(w.current!!.playing)
        assertEquals(30.0, w.current!!.positionSec!!, 0.01)
        assertEquals(30.0, w.position()!!.first, 0.01)

        // A title made only of spaces counts as no track, so current becomes null and the listener
        // is told null.
        shadowOf(playing).executeOnMetadataChanged(meta("   "))
        idle(1)
        assertNull(w.current)
        assertNull(seen.last())
        w.stop()
    }

    @Test
    fun titlesCleanVideoTitles() {
        // The bracketed video tag is dropped, and " | " splits the title from the artist.
        assertEquals("Paper Lanterns" to "The Quiet Hours", Titles.cleanMediaTitle("Paper Lanterns (Official Video) | The Quiet Hours"))
        // This title reads artist first. The channel "The Quiet Hours - Topic" names the artist,
        // so the pair comes back in title-then-artist order and the [Lyrics] tag is removed.
        assertEquals("Paper Lanterns" to "The Quiet Hours",
            Titles.cleanMediaTitle("The Quiet Hours - Paper Lanterns [Lyrics]", "The Quiet Hours - Topic"))
        // A channel name repeated as the last segment is not taken as the artist.
        assertEquals("Chandni Raat" to "Arjun Mehra", Titles.cleanMediaTitle("Chandni Raat | Arjun Mehra | T-Series", "T-Series"))
        // With no channel given, "A - B" is read title first.
        assertEquals("Every Window Holds A Candle" to "Mara Vell", Titles.cleanMediaTitle("Every Window Holds A Candle - Mara Vell"))
        // The same title counts as video-like in the YouTube app but not in YouTube Music.
        assertTrue(Titles.isVideoish("com.google.android.youtube", "Paper Lanterns"))
        assertFalse(Titles.isVideoish("com.google.android.apps.youtube.music", "Paper Lanterns"))
        // In one music app, a parenthesised remaster note marks the title as video-like, while a "
        // - Live" suffix does not.
        assertTrue(Titles.isVideoish("com.spotify.music", "Harbour Lights (Remastered 2011)"))
        assertFalse(Titles.isVideoish("com.spotify.music", "Harbour Lights - Live"))
    }

    @Test
    fun playbackClockAnchoring() {
        val c = PlaybackClock()
        // Anchors are in seconds on PlaybackClock.now(). The clock stands still between these
        // calls, so the checks can be exact.
        val t = PlaybackClock.now()
        // Anchored at 10 s one second ago, so it reads 11 s now.
        c.setAnchor(10.0, t - 1)
        assertEquals(11.0, c.position()!!, 1e-9)
        // 0.1 s away from the current 11.0 s: it returns 0 and the position stays put.
        assertEquals(0.0, c.setAnchor(11.1, t), 0.0)          // small: ignored
        assertEquals(11.0, c.position()!!, 1e-9)
        // 0.5 s away: the returned drift is 0.5 and the position moves 70% of it, 11.0 + 0.35 =
        // 11.35.
        assertEquals(0.5, c.setAnchor(11.5, t), 1e-9)         // mid: 70% blended
        assertEquals(11.35, c.position()!!, 1e-9)
        // About 28.65 s away: the new anchor is taken as is.
        c.setAnchor(40.0, t)                                   // big: re-anchored
        assertEquals(40.0, c.position()!!, 1e-9)
        // While paused, three seconds of looper time leave 40 s unchanged. After resume, one
        // second adds exactly one second.
        c.pause()
        idle(3)
        assertEquals(40.0, c.position()!!, 1e-9)
        c.resume()
        idle(1)
        assertEquals(41.0, c.position()!!, 1e-6)
    }
}
