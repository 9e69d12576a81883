/*
 * Estimates start and end times for each lyric line and its words when real timing is missing. The
 * constructor settles songDuration first, and buildBase then uses it to spread line starts between
 * an intro and an outro in proportion to line weights. Anchors pin line indices to song times, and
 * estimate passes the base starts through mapAll. It then splits each line's span among its words
 * by syllable count. Every anchor change rebuilds the whole result from the same base.
 */
package com.nornetec.lyricoverlay.lyrics

import kotlin.math.max
import kotlin.math.min

/**
 * Builds a rough line and word timeline for lyrics. Lines are spread over the
 * song in proportion to a syllable-based weight. After manual anchors, the same
 * cumulative base is remapped instead of rescaling independently per segment.
 */
class TimelineEstimator(val lyrics: Lyrics, val duration: Double?) {

    /**
     * With no usable duration, one is guessed from total weight, with a floor of 150 s; a total
     * weight of 100 gives 2.2 * 100 + 30 = 250 s.
     */
    val songDuration: Double = if (duration != null && duration != 0.0) duration else {
        val w = lyrics.lines.sumOf { lineWeight(it) }
        max(150.0, 2.2 * w + 30)
    }

    /**
     * Keyed by line index; mapAll sorts the points by base time, so insertion order is not relied
     * on.
     */
    val anchors = LinkedHashMap<Int, Double>()

    val base: List<Double> = buildBase()

    fun addAnchor(lineIndex: Int, songTime: Double): Lyrics {
        // Keep chronological order; drop anchors that would cross the new one.
        val kept = anchors.filter { (i, t) ->
            if (i < lineIndex) t < songTime else if (i > lineIndex) t > songTime else false
        }
        // The filter also drops any older anchor at the same index, so re-pinning a line replaces
        // it.
        anchors.clear()
        anchors.putAll(kept)
        anchors[lineIndex] = songTime
        return estimate()
    }

    fun clearAnchors(): Lyrics {
        anchors.clear()
        return estimate()
    }

    /**
     * Anchors are applied in list order, so a later pair evicts earlier ones that would cross it.
     */
    fun remap(anchors: List<Pair<Int, Double>>): Lyrics {
        this.anchors.clear()
        var current: Lyrics = estimate()
        for ((index, time) in anchors) current = addAnchor(index, time)
        return current
    }

    // Vowel groups per letter run (a trailing "e" is silent when other vowels exist),
    // plus one syllable per CJK character.
    fun syllables(text: String): Int = letterRuns(text).sumOf { run ->
        var n = VOWELS.findAll(run).count()
        // For "make", the vowel groups "a" and "e" give 2, and the trailing e cuts this to 1;
        // "the" stays at 1.
        if (run.lowercase().endsWith("e") && n > 1) n -= 1
        max(1, n)
    }.let { n ->
        var cjk = n
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isCjk(cp)) cjk += 1
            i += Character.charCount(cp)
        }
        max(1, cjk)
    }

    /**
     * Blank lines weigh 4; a 5-syllable line weighs 5 * 0.9 + 3 = 7.5.
     */
    fun lineWeight(line: Line): Double =
        if (line.isBlank) 4.0 else syllables(line.text) * 0.9 + 3.0

    private fun buildBase(): List<Double> {
        // Intro is clamped to 5–20 s and outro to 6–35 s; for 200 s that gives intro 10, outro 18,
        // usable 172.
        val intro = min(max(songDuration * 0.05, 5.0), 20.0)
        val outro = min(max(songDuration * 0.09, 6.0), 35.0)
        val weights = lyrics.lines.map { lineWeight(it) }
        // Weights are at least 3, so the sum is zero only when there are no lines.
        val total = weights.sum().let { if (it == 0.0) 1.0 else it }
        // Usable time never drops below 30 s, so with short durations the late lines can start
        // past songDuration.
        val usable = max(songDuration - intro - outro, 30.0)
        val out = ArrayList<Double>(weights.size)
        var cursor = intro
        for (w in weights) {
            // Only starts are stored; each line's end is the next line's start.
            out.add(cursor)
            cursor += usable * (w / total)
        }
        return out
    }

    fun estimate(): Lyrics {
        val tBase = mapAll()
        val result = ArrayList<Line>(lyrics.lines.size)
        for (idx in lyrics.lines.indices) {
            val line = lyrics.lines[idx]
            val start = tBase[idx]
            val end = if (idx + 1 < lyrics.lines.size) tBase[idx + 1]
            else min(songDuration, start + 6.0)

            val splitWords = if (line.isBlank) line.words
            else TextUtil.pySplit(line.text).let { units ->
                if (units.isEmpty()) line.words else {
                    val gap = 0.3
                    // A 0.3 s gap is left before the next line, with at least 0.5 s for the words.
                    val span = max(end - start - gap, 0.5)
                    val weights = units.map { syllables(it) }
                    val total = weights.sum().let { if (it == 0) 1 else it }
                    var cursor = start
                    units.zip(weights).map { (text, w) ->
                        val s = cursor
                        cursor += span * w / total
                        Word(text, s, cursor)
                    }
                }
            }
            result.add(line.copy(start = start, end = end, words = splitWords))
        }
        return lyrics.copy(lines = result, timing = Timing.ESTIMATED)
    }

    private fun mapAll(): List<Double> {
        if (anchors.isEmpty()) return base
        // Each anchor becomes a pair of its line's base start and its pinned time.
        val pts = anchors.map { (k, v) -> base[k] to v }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val mapped = ArrayList<Double>(base.size)
        for (b in base) mapped.add(mapOne(b, pts))
        for (i in 1 until mapped.size)
            // Clamped slopes can make the mapping non-monotonic, so starts are forced upward in
            // 0.05 s steps.
            if (mapped[i] <= mapped[i - 1]) mapped[i] = mapped[i - 1] + 0.05
        return mapped
    }

    private fun mapOne(b: Double, pts: List<Pair<Double, Double>>): Double {
        // With one anchor everything shifts by the same offset: base 30 pinned to 42 moves all
        // lines by +12.
        if (pts.size == 1) return b + (pts[0].second - pts[0].first)
        val (a0, a1) = when {
            // Points outside the anchors extrapolate along the nearest segment.
            b <= pts[0].first -> pts[0] to pts[1]
            b >= pts.last().first -> pts[pts.size - 2] to pts.last()
            else -> {
                var segment = pts[pts.size - 2] to pts.last()
                for (i in 0 until pts.size - 1) {
                    if (pts[i].first <= b && b <= pts[i + 1].first) {
                        segment = pts[i] to pts[i + 1]
                        break
                    }
                }
                segment
            }
        }
        if (a1.first == a0.first) return a0.second
        var slope = (a1.second - a0.second) / (a1.first - a0.first)
        // Clamping means anchors may not be hit exactly: points (10→20) and (20→50) give slope 3,
        // clamped to 2, so base 20 maps to 40.
        slope = min(max(slope, 0.5), 2.0)
        return a0.second + slope * (b - a0.first)
    }

    companion object {
        private val VOWELS =
            "[aeiouyаеёиоуыэюяàáâäèéêëìíîïòóôöùúûü]+".toRegex(RegexOption.IGNORE_CASE)

        // Letters, plus letter-like and other numeric characters (not decimal digits).
        private fun isWordLetter(cp: Int): Boolean {
            if (Character.isLetter(cp)) return true
            val type = Character.getType(cp)
            return type == Character.LETTER_NUMBER.toInt() ||
                type == Character.OTHER_NUMBER.toInt()
        }

        private fun letterRuns(text: String): List<String> {
            val runs = ArrayList<String>()
            val builder = StringBuilder()
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                if (isWordLetter(cp)) {
                    builder.appendCodePoint(cp)
                } else if (builder.isNotEmpty()) {
                    runs.add(builder.toString())
                    builder.setLength(0)
                }
                i += Character.charCount(cp)
            }
            if (builder.isNotEmpty()) runs.add(builder.toString())
            return runs
        }

        private fun isCjk(cp: Int): Boolean =
            cp in 0x3040..0x30FF || cp in 0x4E00..0x9FFF || cp in 0xAC00..0xD7AF
    }
}
