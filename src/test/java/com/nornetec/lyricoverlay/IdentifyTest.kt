/*
 * Drives identification end to end through the running OverlayService, with Host feeding the
 * microphone. Titles, statuses and positions are checked against the song offsets built into the
 * generated audio. It also unit-tests RingBuffer, ChangeDetector and ShazamSignature. micAt lets
 * heard turn elapsed device time into seconds into the current feed, and seen keeps every status
 * met while waiting.
 */
package com.nornetec.lyricoverlay

import android.Manifest
import android.os.SystemClock
import com.nornetec.lyricoverlay.audio.ChangeDetector
import com.nornetec.lyricoverlay.audio.RingBuffer
import com.nornetec.lyricoverlay.recognition.ShazamSignature
import com.nornetec.lyricoverlay.sync.PlaybackClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Base64
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/** Identify by sound, from the app's start with the microphone fed, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class IdentifyTest {
    private var micAt = 0L
    private val seen = HashSet<String>()

    private fun mic(pcm: ShortArray) { Host.mic(pcm); micAt = SystemClock.elapsedRealtime() }
    /** Seconds of the microphone's PCM heard so far, less [from]. */
    private fun heard(from: Double) = (SystemClock.elapsedRealtime() - micAt) / 1000.0 - from

    private fun start(pcm: ShortArray): MainActivity {
        mic(pcm)
        return Host.launch(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS).also { it.tap(R.id.start); Host.pass(0.5) }
    }

    @After fun end() = Host.end()

    private fun overlay() = Host.overlay()!!
    private fun st() = overlay().state
    private fun pos() = overlay().positionProvider()!!

    private fun until(what: String, secs: Double = 30.0, ok: () -> Boolean) {
        // Each poll adds the current status to seen before testing, so a brief status met at any
        // poll can be checked afterwards.
        val held = Host.until(secs) { seen += st().status; ok() }
        assertTrue("$what: ${st().status} | ${st().title}", held)
    }

    /** The catalogue's LRC line of Paper Lanterns due at [t] seconds. */
    private fun lrcAt(t: Double) = JSONObject(File("stubs/catalogue.json").readText()).getJSONArray("songs")
        .getJSONObject(0).getString("synced").lines().mapNotNull { Regex("""\[(\d+):([\d.]+)](.*)""").find(it)?.groupValues }
        .last { it[1].toInt() * 60 + it[2].toDouble() <= t }[3].replace(Regex("<[^>]*>"), "").trim()

    @Test
    fun identifiesFollowsAChangePausesOnSilenceAndResyncs() {
        // The feed is lanterns from its 40 s mark for 16 s, harbour for 14 s, 6 s of silence, then
        // harbour again. The final assertion expects the second harbour segment, starting 36 s
        // into the feed, to sit at song position 0.
        start(Host.song("lanterns", "40", "16", "harbour", "14", "silence", "6", "harbour", "14"))
        until("lanterns") { st().title == "Paper Lanterns" && st().lyrics?.synced == true }
        // Adds 40 s because lanterns was cut from its 40 s mark, so 10 s into the feed the song
        // stands at 50 s.
        val e = heard(-40.0)
        assertEquals(e, pos(), 1.5)
        val line = OverlayService.engine!!.currentLine()!!.text
        // Either the line due 1.5 s before or the one due 1.5 s after the expected position
        // passes, matching the position's tolerance.
        assertTrue(line, line == lrcAt(e - 1.5) || line == lrcAt(e + 1.5))

        until("harbour") { st().title == "Harbour Lights" }
        assertTrue(seen.toString(), "Change heard — re-syncing…" in seen)

        until("paused") { st().status == "Paused (no audio)" }
        val p = pos()
        Host.pass(1.0)
        // A paused position must not move at all, so the tolerance is zero over a full second.
        assertEquals(p, pos(), 0.0)
        until("re-synced") { st().status == "Re-synced" }
        // Worked number: 40 s into the feed, the expected position is 40 − 36 = 4 s.
        assertEquals(heard(36.0), pos(), 1.5)
    }

    @Test
    fun unmatchedAudioIsTriedAgainAuddStandsInAndListenOffStopsTheMic() {
        // A plucked 300 Hz tone each second: below every catalogue song's band.
        val main = start(ShortArray(16000 * 30) { (9000 * exp(-3.0 * (it % 16000) / 16000) * sin(2 * PI * 300 * it / 16000)).toInt().toShort() })
        until("no match") { st().status.startsWith("Couldn't identify") }
        // With an AudD token stored and Shazam's host refusing connections, only AudD can match
        // the newly fed song.
        Prefs.raw().edit().putString("audd_token", "token").commit()
        System.setProperty("stubs.down", "amp.shazam.com")
        try {
            mic(Host.song("lanterns", "40", "30"))
            until("audd") { st().title == "Paper Lanterns" }
        } finally { System.clearProperty("stubs.down") }
        assertEquals("audd", OverlayService.engine!!.current!!.source)
        // The retry's clip grows 4, 6, 8, 12 s, each asking the recognition service, before AudD.
        assertEquals(4, ShadowLog.getLogsForTag("engine").count { it.msg.startsWith("shazam:") })

        // Three taps are expected to end on "off", which must also stop the capture and clear
        // listening.
        repeat(3) { main.tap(R.id.listen_mode) }
        until("mic off") { !OverlayService.engine!!.capture.isRunning && !st().listening }
        assertEquals("off", Prefs.listenMode)
    }

    @Test
    fun aManualTrackEndsWithTheEngineThatShowsIt() {
        // Listening from the start, so only the engine's retry identifies, as with no notification access.
        Prefs.listenMode = "mic"
        val main = start(ShortArray(0))
        fun manual() {
            main.manual("Paper Lanterns - The Quiet Hours")
            until("manual") { st().title == "Paper Lanterns" }
        }
        manual()
        // As SettingsActivity does on a change while the overlay runs: a new engine.
        Prefs.raw().edit().putBoolean("prefer_word", false).commit()
        // Restarting with "refresh" replaces the engine while the manual track is shown, so the
        // next wait requires the new engine to identify the harbour audio by itself.
        OverlayService.start(main, "refresh")
        mic(Host.song("harbour", "0", "90"))
        until("after a new engine") { st().title == "Harbour Lights" }
        manual()
        main.tap(R.id.start)
        // Waiting for running to clear ensures the second tap starts a fresh service rather than
        // hitting the old one.
        assertTrue(Host.until { !OverlayService.running })
        main.tap(R.id.start)
        Host.pass(0.5)
        until("after a restart") { st().title == "Harbour Lights" }
    }

    /**
     * The assertions treat the buffer as 100 samples a second holding 2 s. Writing 150 samples
     * gives 1.5 s available, and a 1 s snapshot returns the newest 100 samples, ending at 149.
     * After 300 more, availability caps at 2.0 s and any snapshot at 200 samples.
     */
    @Test
    fun ringBufferStampsTheNewestSampleWhenItArrives() {
        val r = RingBuffer(100, 2.0)
        r.write(ShortArray(150) { it.toShort() }, 150)
        val t = PlaybackClock.now()
        // The clock moves on 0.5 s after the write, yet newest stays t and oldest t − 1.0, so the
        // stamps come from the write, not from the snapshot.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        val (s, oldest, newest) = r.snapshot(1.0)
        assertEquals(listOf(100, 149), listOf(s.size, s.last().toInt()))
        assertEquals(t, newest, 1e-9)
        assertEquals(t - 1.0, oldest, 1e-9)
        assertEquals(1.5, r.availableSeconds(), 1e-9)
        r.markStale()
        assertEquals(0.0, r.availableSeconds(), 0.0)
        r.write(ShortArray(300), 300)
        assertEquals(2.0, r.availableSeconds(), 1e-9)
        assertEquals(200, r.snapshot(5.0).first.size)
    }

    /** (time, strength) of each change heard when [pcm] is fed as the engine does, a second every quarter second. */
    private fun changes(pcm: ShortArray) = ChangeDetector(16000).let { d ->
        (4..pcm.size / 4000).mapNotNull { i -> d.feed(pcm.copyOfRange(i * 4000 - 16000, i * 4000), i / 4.0)?.to(d.strength) }
    }

    /**
     * changes feeds 1 s windows ending at each quarter second from 1 s onward, stamped with the
     * window's end. A steady stretch must raise nothing, while a switch at 14 s must be reported
     * first as "strong" within half a second of 14 s.
     */
    @Test
    fun changeDetectorHearsANewSongNotASteadyOne() {
        assertEquals(emptyList<Any>(), changes(Host.song("lanterns", "40", "30")))
        val c = changes(Host.song("lanterns", "40", "14", "harbour", "8"))
        assertEquals(c.toString(), "strong", c.first().second)
        assertEquals(14.0, c.first().first, 0.5)
    }

    @Test
    fun shazamSignatureReadsBack() {
        val sig = ShazamSignature.fromPcm16k(Host.song("lanterns", "40", "4"))!!
        assertTrue(sig.uri.startsWith("data:audio/vnd.shazam.sig;base64,"))
        val raw = Base64.getDecoder().decode(sig.uri.substringAfter(','))
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0xCAFE2580.toInt(), b.getInt(0))
        // The word at byte 4 must equal a CRC32 of every byte from 8 on, and the word at byte 8
        // must equal the total size less 48.
        assertEquals(CRC32().apply { update(raw, 8, raw.size - 8) }.value.toInt(), b.getInt(4))
        assertEquals(raw.size - 48, b.getInt(8))
        assertEquals(3 shl 27, b.getInt(28))
        // A 4 s clip at 16 kHz is 64000 samples and 4000 ms.
        assertEquals(listOf(64000, 4000, 64000 + 3840), listOf(sig.numberSamples, sig.sampleMs, b.getInt(40)))
        // Two seconds of all-zero PCM yield no signature, which ShazamClient turns into a null
        // match.
        assertNull(ShazamSignature.fromPcm16k(ShortArray(32000)))
    }
}
