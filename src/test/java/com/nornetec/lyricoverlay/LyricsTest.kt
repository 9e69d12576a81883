/*
 * Runs lyrics lookup from manual tracks typed on the main screen, with no microphone granted,
 * against the stub server Host routes requests to. It then unit-tests the parser, fuzzy matching,
 * the resolver's ranking, timeline estimation, transliteration and duration lookup. The stubs.down
 * and stubs.slow properties make chosen hosts refuse or answer late, and each test clears them in
 * finally so later tests see every host up.
 */
package com.nornetec.lyricoverlay

import android.Manifest
import com.nornetec.lyricoverlay.lyrics.*
import com.nornetec.lyricoverlay.ui.OverlayView
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Lyrics from a manual track on the overlay, and the rules the lookup rests on. */
@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Main screen up, overlay started; no microphone, so only the manual track drives it. */
    private fun start(): MainActivity = Host.launch(Manifest.permission.POST_NOTIFICATIONS).also { it.tap(R.id.start); Host.pass(0.5) }

    private fun overlay() = Host.overlay()!!

    @After fun end() = Host.end()

    /**
     * Holds only once the title matches and some lyrics are set, not on the title alone.
     */
    private fun shows(v: OverlayView, title: String) = Host.until { v.state.title == title && v.state.lyrics != null }

    @Test
    fun manualTrackShowsLyrics() {
        val main = start()
        val v = overlay()
        main.manual("Paper Lanterns - The Quiet Hours")
        // The song's LRC: a verse of eight lines, a line every 7 s from 0:06.
        val verse = listOf("Paper lanterns on the river", "Drifting where the lights go under", "Every window holds a candle",
            "Every street a quiet number", "Hold the string and let it wander", "Night is long but we are longer",
            "Sing it low and sing it slower", "Till the morning takes the colour")
        // The synced copy, which may come after an early plain one.
        assertTrue(Host.until { v.state.lyrics?.synced == true })
        // after starts at the verse's first line time and then moves to each checked line's end,
        // so the second round samples a later line.
        var after = 6.0
        repeat(2) {
            // Accepts only a position at least 0.2 s past after and 0.2 s clear of a 7 s line
            // boundary. For example, pos 20.5 gives (20.5 − 6) % 7 = 0.5 and index (14.5 /
            // 7).toInt() % 8 = 2, the third verse line.
            assertTrue(Host.until { v.positionProvider().let { it != null && it >= after + 0.2 && (it - 6) % 7 in 0.2..6.8 } })
            val pos = v.positionProvider()!!
            val line = OverlayService.engine!!.currentLine()!!
            assertEquals(Timing.WORD, v.state.lyrics!!.timing)
            assertEquals(verse[((pos - 6) / 7).toInt() % 8], line.text)
            assertEquals(line.start, line.words.first().start)
            after = line.end!!
        }
        val shown = v.state.lyrics
        // An empty manual entry leaves the track alone: the very same lyrics object is still shown
        // a second later.
        main.manual("")
        Host.pass(1.0)
        assertEquals("Paper Lanterns", v.state.title)
        assertSame(shown, v.state.lyrics)

        main.manual("Harbour Lights - Mara Vell")
        assertTrue(shows(v, "Harbour Lights"))
        val plain = v.state.lyrics!!
        assertEquals(Timing.ESTIMATED, plain.timing)
        // Estimated starts are derived, not read from the source, yet they must still come out in
        // rising order.
        val starts = plain.nonBlank().map { it.start!! }
        assertEquals(starts.sorted(), starts)
        assertEquals("Salt on the window, salt on the sill", OverlayService.engine!!.currentLine()?.text)

        main.manual("Nowhere Song - Nobody Known")
        assertTrue(Host.until { v.state.status.startsWith("No lyrics") })
        assertEquals("No lyrics found for Nowhere Song · Nobody Known", v.state.status)
        assertNull(v.state.lyrics)

        System.setProperty("stubs.down", "lrclib.net,api.lyrics.ovh,genius.com")
        try {
            main.manual("Paper Lanterns - The Quiet Hours")
            assertTrue(shows(v, "Paper Lanterns"))
            assertEquals(Timing.WORD, v.state.lyrics!!.timing)
        } finally { System.clearProperty("stubs.down") }
    }

    @Test
    fun finalPlainPickReplacesTheEarlyOne() {
        val main = start()
        val v = overlay()
        // lyrics.ovh answers first: lrclib is a second late, and genius (which may answer before lyrics.ovh) is down.
        System.setProperty("stubs.slow", "lrclib.net")
        System.setProperty("stubs.down", "genius.com")
        try {
            main.manual("Harbour Lights - Mara Vell")
            assertTrue(shows(v, "Harbour Lights"))
            assertEquals("lyrics.ovh", v.state.lyrics!!.source)
            // lrclib's copy, carrying the song's 150 s, is the resolver's pick.
            assertTrue(Host.until { v.state.lyrics!!.source == "lrclib" })
        } finally { System.clearProperty("stubs.slow"); System.clearProperty("stubs.down") }
        // lrclib's copy carries the 150 s duration, so no line may end past it.
        assertTrue(v.state.lyrics!!.lines.last().end!! <= 150.0)
        assertEquals("Salt on the window, salt on the sill", OverlayService.engine!!.currentLine()?.text)
    }

    @Test
    fun scriptSetting() {
        val main = start()
        val v = overlay()
        main.manual("Chandni Raat - Arjun Mehra")
        assertTrue(shows(v, "Chandni Raat"))
        assertEquals("Chand ki roshni men", v.state.lyrics!!.lines[0].text)
        Prefs.lyricsScript = "devanagari"
        OverlayService.start(app, "script") { putExtra("script", Prefs.lyricsScript) }
        // Only the "script" command with the new preference is sent, and the shown first line must
        // turn from romanized text into Devanagari.
        assertTrue(Host.until { v.state.lyrics?.lines?.get(0)?.text == "चाँद की रोशनी में" })
    }

    @Test
    fun lrcParser() {
        // The 500 ms offset moves every stamp 0.5 s earlier: 1.00, 3.00 and 5.00 become 0.5, 2.5
        // and 4.5. The two-stamp line yields two "c" lines sorted by time, each line ends at the
        // next line's start and the last has none, and word b ends with its line. Reversed stamps
        // without word tags still give LINE timing, and a single line gives null.
        val l = LrcParser.parse("[ti:x]\n[offset:500]\n[00:01.00]<00:01.00>a <00:01.50>b\n[00:05.00][00:03.00]c")!!
        assertEquals(Timing.WORD, l.timing)
        assertEquals(listOf("a b", "c", "c"), l.textLines())
        assertEquals(listOf(0.5, 2.5, 4.5), l.lines.map { it.start })
        assertEquals(listOf(2.5, 4.5, null), l.lines.map { it.end })
        assertEquals(listOf(Word("a", 0.5, 1.0), Word("b", 1.0, 2.5)), l.lines[0].words)
        assertEquals(Timing.LINE, LrcParser.parse("[00:02.00]x\n[00:01.00]y")!!.timing)
        assertNull(LrcParser.parse("[00:01.00]only"))
    }

    @Test
    fun fuzzAndMatching() {
        // "abc" against "abd" shares two of six characters: 2·2/6·100 = 66.67. A title with
        // "(Remastered)" still scores 100, and an empty artist caps an exact title at 89.5.
        // Durations pass within 8 s of the query's 180 s (188 passes, 189 fails) and always pass
        // when unknown.
        assertEquals(66.67, Fuzz.ratio("abc", "abd"), 0.01)
        assertEquals(100.0, Fuzz.tokenSetRatio("paper lanterns", "the paper lanterns"), 0.0)
        val q = Query("Paper Lanterns", "The Quiet Hours", duration = 180.0)
        assertEquals(100.0, Matching.titleArtistScore(q, "Paper Lanterns (Remastered)", "the quiet hours"), 0.01)
        assertTrue(Matching.titleArtistScore(q, "Harbour Lights", "Mara Vell") < 62)
        assertEquals(89.5, Matching.titleArtistScore(Query("Paper Lanterns", ""), "Paper Lanterns", "X"), 0.01)
        assertTrue(Matching.durationOk(q, 188.0, 8.0))
        assertFalse(Matching.durationOk(q, 189.0, 8.0))
        assertTrue(Matching.durationOk(q, null))
    }

    /**
     * Ten lines, "text 0" to "text 9", start every 5 s, or carry no time for NONE, so only source,
     * timing and script separate candidates.
     */
    private fun ly(src: String, t: Timing, text: String = "la la") =
        Lyrics(List(10) { Line("$text $it", if (t == Timing.NONE) null else it * 5.0) }, src, timing = t)

    private fun provider(n: String, l: Lyrics) = object : LyricsProvider {
        override val name = n
        override fun fetch(q: Query) = listOf(l)
    }

    @Test
    fun resolverRanking() {
        val r = LyricsResolver(emptyList())
        val plain = ly("lrclib", Timing.NONE); val line = ly("lrclib", Timing.LINE)
        val word = ly("genius", Timing.WORD); val ovh = ly("lyrics.ovh", Timing.LINE)
        val hindi = ly("lrclib", Timing.LINE, "दिल की बात")
        // Word beats line beats plain, and at equal timing lrclib beats lyrics.ovh. Devanagari
        // loses by default but wins once the script is DEVANAGARI. resolve romanizes kugou's text,
        // marks its source "+romanized", and takes the query's 100 s duration.
        assertSame(word, r.pick(listOf(plain, line, word)))
        assertSame(line, r.pick(listOf(ovh, line)))
        assertSame(ovh, r.pick(listOf(plain, ovh)))
        assertSame(line, r.pick(listOf(hindi, line)))
        r.script = ScriptPref.DEVANAGARI
        assertSame(hindi, r.pick(listOf(line, hindi)))
        val got = LyricsResolver(listOf(provider("lyrics.ovh", plain), provider("kugou", ly("kugou", Timing.LINE, "दिल की बात"))))
            .resolve(Query("t", "a", duration = 100.0))!!
        assertEquals("kugou+romanized", got.source)
        assertEquals("Dil ki bat 0", got.lines[0].text)
        assertEquals(100.0, got.duration)
    }

    @Test
    fun timelineEstimator() {
        val lyr = Lyrics(listOf("Salt on the window", "", "The harbour is sleeping tonight", "Come home").map { Line(it) })
        val e = TimelineEstimator(lyr, 200.0).estimate()
        assertEquals(Timing.ESTIMATED, e.timing)
        val starts = e.lines.map { it.start!! }
        assertEquals(10.0, starts[0], 1e-9)
        assertTrue(starts.zipWithNext().all { (a, b) -> a < b } && e.lines.last().end!! <= 200.0)
        assertEquals(starts[0], e.lines[0].words[0].start)
        val anchored = TimelineEstimator(lyr, 200.0).addAnchor(2, 100.0).lines.map { it.start!! }
        assertEquals(100.0, anchored[2], 1e-9)
        assertTrue(anchored.zipWithNext().all { (a, b) -> a < b })
        assertEquals(150.0, TimelineEstimator(lyr, null).songDuration, 0.0)
    }

    @Test
    fun translit() {
        assertEquals("devanagari", Translit.detectScript("दिल की बात"))
        assertEquals("Dil ki bat kahte hain", Translit.romanize("दिल की बात कहते हैं"))
        assertEquals("Dharkan", Translit.romanize("धड़कन"))
        assertEquals("Chand", Translit.romanize("ચાંદ"))
        assertEquals("चांद", Translit.toDevanagari("ચાંદ"))
        // The match window spans the longest source text: ITRANS "RRi" is one vowel.
        assertEquals("ऋषि", Sanscript.transliterate("RRiShi", "itrans", "devanagari"))
        assertEquals("Salt", Translit.romanize("Salt"))
        val c = Translit.convert(Lyrics(listOf(Line("दिल", 1.0, 2.0, listOf(Word("दिल", 1.0, 2.0))))), ScriptPref.ROMANIZED)!!
        assertEquals(Line("Dil", 1.0, 2.0, listOf(Word("Dil", 1.0, 2.0))), c.lines[0])
        // Converting text that is already Devanagari into Devanagari gives null rather than a
        // copy.
        assertNull(Translit.convert(c.copy(lines = listOf(Line("दिल"))), ScriptPref.DEVANAGARI))
    }

    @Test
    fun durationFromDeezerThenItunes() {
        // Started directly because no activity is launched here. Deezer answers first; with it
        // refusing, iTunes must give the same 150 s, and with both refusing the lookup gives null.
        Host.stubs()
        val q = Query("Harbour Lights", "Mara Vell")
        try {
            assertEquals(150.0, Duration.lookup(q)!!, 0.5)
            System.setProperty("stubs.down", "api.deezer.com")
            assertEquals(150.0, Duration.lookup(q)!!, 0.5)
            System.setProperty("stubs.down", "api.deezer.com,itunes.apple.com")
            assertNull(Duration.lookup(q))
        } finally { System.clearProperty("stubs.down") }
    }
}
