package com.nornetec.lyricoverlay.lyrics

/** Text helpers: normalize / plain-to-lyrics / whitespace split. */
object TextUtil {

    // (?U) makes \\b and \\s Unicode-aware; fall back to the plain pattern if it is rejected.
    private fun uregex(p: String): Regex = try { Regex("(?U)$p") } catch (_: Exception) { Regex(p) }

    /**
     * Keeps lowercase ASCII letters, digits, spaces and BMP non-ASCII. Surrogate halves, and so
     * emoji, become spaces.
     */
    private val NORM_RE = Regex("[^a-z0-9\\u0080-\\ud7ff\\ue000-\\uffff ]+")
    /**
     * Non-greedy and unbalanced: "(a (b) c)" loses "(a (b)", and the leftover ")" later becomes a
     * space.
     */
    private val PAREN_RE = Regex("\\(.*?\\)|\\[.*?\\]")
    private val FEAT_RE = uregex("\\b(feat|ft)\\.?\\b.*$")
    // NBSP, en/em spaces (U+2000-200B), NNBSP, MMSP, ideographic space
    private val ODD_SPACES = Regex("[\\u00a0\\u2000-\\u200b\\u202f\\u205f\\u3000]")
    private val WS = uregex("\\s+")

    /** lowercase, drop bracketed parts and featuring credits, turn other symbols into spaces, collapse whitespace. */
    fun normalize(s0: String): String {
        // Lowercase comes first because the patterns only list lowercase. Brackets are removed
        // before NORM_RE would turn them into spaces.
        var t = s0.lowercase()
        t = PAREN_RE.replace(t, " ")           // (remix) / [live]
        t = FEAT_RE.replace(t, " ")            // feat. X
        t = NORM_RE.replace(t, " ")
        // e.g. "Song (Live) feat. X!" becomes "song".
        return t.split(WS).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Empty or all-whitespace input gives an empty list.
     */
    fun pySplit(s: String): List<String> = s.split(WS).filter { it.isNotEmpty() }

    /** Turn plain unsynced text into untimed `Lyrics`: one line per text line, blank runs collapsed,
        leading and trailing blank lines dropped. */
    fun plainToLyrics(text0: String, source: String, title: String = "", artist: String = "", duration: Double? = null): Lyrics {
        // CRLF becomes LF, and a zero-width space also becomes a plain space.
        val text = text0.replace(ODD_SPACES, " ").replace("\r", "")
        var lines = text.split("\n").map { Line(it.trimEnd()) }.toMutableList()
        // collapse blank runs; drop leading and trailing blanks
        val collapsed = ArrayList<Line>()
        for (l in lines) {
            if (l.isBlank && collapsed.isNotEmpty() && collapsed.last().isBlank) continue
            collapsed += l
        }
        lines = collapsed
        while (lines.isNotEmpty() && lines.first().isBlank) lines.removeAt(0)
        while (lines.isNotEmpty() && lines.last().isBlank) lines.removeAt(lines.size - 1)
        return Lyrics(lines, source, title, artist, duration, Timing.NONE)
    }
}
