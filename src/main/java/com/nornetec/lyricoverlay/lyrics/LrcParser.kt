package com.nornetec.lyricoverlay.lyrics

import java.util.Locale

/** LRC parser: line tags [mm:ss.xx], enhanced word tags <mm:ss.xx>, metadata. */
object LrcParser {
    private val LINE_TAG = Regex("""\[(\d+):(\d+(?:[.:]\d+)?)\]""")
    private val WORD_TAG = Regex("""<(\d+):(\d+(?:[.:]\d+)?)>""")
    private val META_TAG = Regex("""^\[([a-zA-Z_]+):(.*)\]$""")

    /**
     * "01" and "02.50" give 62.5; the colon form "02:50" is read as "02.50".
     */
    private fun ts(m: String, s: String): Double =
        m.toInt() * 60 + s.replace(":", ".").toDouble()

    fun looksLikeLrc(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        // At least 3 timestamp tags are needed; one or two stray brackets don't count.
        return LINE_TAG.findAll(text).count() >= 3
    }

    fun parse(
        lrc: String?,
        source: String = "",
        title: String = "",
        artist: String = "",
        duration: Double? = null,
    ): Lyrics? {
        if (lrc.isNullOrEmpty()) return null
        var offset = 0.0
        var lengthTag: Double? = null
        // (lineStart, body)
        val entries = mutableListOf<Pair<Double, String>>()

        for (raw in lrc.replace("\r", "").split("\n")) {
            val l = raw.trimEnd()
            if (l.isEmpty()) continue
            val meta = META_TAG.find(l)
            // Metadata lines are consumed here and never become lyric lines.
            if (meta != null && LINE_TAG.matchAt(l, 0) == null) {
                val key = meta.groupValues[1].lowercase()
                val value = meta.groupValues[2].trim()
                if (key == "offset") {
                    // The offset is in milliseconds and is subtracted from every timestamp that
                    // follows. A tag that appears before the [offset:] line is not shifted.
                    value.toDoubleOrNull()?.let { offset = it / 1000.0 }
                } else if (key == "length") {
                    try {
                        val parts = value.split(":")
                        // "3:30" gives 210 seconds, and a bare number is taken as seconds.
                        lengthTag = if (parts.size == 2) parts[0].toDouble() * 60 + parts[1].toDouble()
                        else value.toDouble()
                    } catch (e: NumberFormatException) {
                        // ignore malformed length
                    }
                }
                continue
            }
            val tags = LINE_TAG.findAll(l).toList()
            if (tags.isEmpty()) continue
            val body = LINE_TAG.replace(l, "")
            // "[00:10][00:50]chorus" yields two entries with the same body.
            for (m in tags) entries += ts(m.groupValues[1], m.groupValues[2]) - offset to body
        }
        // Fewer than 2 timed entries is not treated as synced lyrics.
        if (entries.size < 2) return null

        // Repeated tags place lines out of order; the stable sort keeps the file order for equal
        // times.
        val ordered = entries.sortedBy { it.first }
        val starts = mutableListOf<Double>()
        val texts = mutableListOf<String>()
        val wordLists = mutableListOf<MutableList<MWord>>()
        var anyWords = false

        for ((lineStart, body) in ordered) {
            val ws = mutableListOf<MWord>()
            val text = if (WORD_TAG.containsMatchIn(body)) {
                // split keeps captured groups: [before, g1, g2, between, ...]
                val parts = mutableListOf<String>()
                var idx = 0
                for (m in WORD_TAG.findAll(body)) {
                    parts.add(body.substring(idx, m.range.first))
                    parts.add(m.groupValues[1])
                    parts.add(m.groupValues[2])
                    idx = m.range.last + 1
                }
                parts.add(body.substring(idx))
                val pre = parts[0].trim()
                var i = 1
                // Parts come in triples of minutes, seconds and following text. A tag with no
                // following text adds no word; it ends the word before it. Untimed text before the
                // first tag stays only in the line text.
                while (i + 1 < parts.size) {
                    val t = ts(parts[i], parts[i + 1]) - offset
                    val wtext = if (i + 2 < parts.size) parts[i + 2].trim() else ""
                    if (wtext.isNotEmpty()) ws += MWord(wtext, t, null)
                    else if (ws.isNotEmpty()) ws.last().end = t
                    i += 3
                }
                val t = if (ws.isNotEmpty()) (pre + " " + ws.joinToString(" ") { it.text }).trim() else pre
                if (ws.isNotEmpty()) {
                    anyWords = true
                    // Each word ends where the next word starts; the last word, unless a tag ended
                    // it, is closed below.
                    for (k in 0 until ws.size - 1) ws[k].end = ws[k + 1].start
                }
                t
            } else body

            starts += lineStart
            texts += text.trim()
            wordLists += ws
        }

        val finalLines = texts.indices.map { i ->
            val lineEnd = if (i + 1 < texts.size) starts[i + 1] else null
            val ws = wordLists[i]
            // A last word with no end tag ends at the next line's start; on the final line it
            // stays null.
            if (ws.isNotEmpty() && ws.last().end == null && i + 1 < texts.size) ws.last().end = starts[i + 1]
            Line(
                text = texts[i],
                start = starts[i],
                end = lineEnd,
                words = ws.map { Word(it.text, it.start, it.end) },
            )
        }

        return Lyrics(
            lines = finalLines,
            source = source,
            title = title,
            artist = artist,
            duration = if (lengthTag != null && lengthTag != 0.0) duration?.takeIf { it != 0.0 } ?: lengthTag else duration,
            timing = if (anyWords) Timing.WORD else Timing.LINE,
        )
    }

    fun toLrc(lyrics: Lyrics): String {
        val out = mutableListOf<String>()
        for (l in lyrics.lines) {
            // Rounded to hundredths first, so 119.996 is written "[02:00.00]", not "[01:60.00]".
            val t = Math.round((l.start ?: continue) * 100) / 100.0
            // 125.456 gives mm 2 and ss 5.46, written "[02:05.46]". Lines without a start time
            // are skipped.
            val mm = (t / 60).toInt()
            val ss = t - mm * 60
            out += "[%02d:%05.2f] %s".format(Locale.ROOT, mm, ss, l.text)
        }
        return out.joinToString("\n")
    }

    /**
     * end is mutable because it is only known once the next word or line is seen.
     */
    private class MWord(val text: String, val start: Double?, var end: Double? = null)
}
