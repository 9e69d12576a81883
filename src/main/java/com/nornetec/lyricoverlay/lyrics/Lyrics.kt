package com.nornetec.lyricoverlay.lyrics

/** One fetched candidate: lines plus provenance. */
data class Lyrics(
    val lines: List<Line>,
    val source: String = "",
    val title: String = "",
    val artist: String = "",
    val duration: Double? = null,           // track length when known
    val timing: Timing = Timing.NONE,
    val language: String = ""
) {
    /** Line-synced lyrics (line or word timed). */
    val synced: Boolean get() = timing == Timing.WORD || timing == Timing.LINE

    /** Raw text lines (no timing info). */
    fun textLines(): List<String> = lines.map { it.text }

    /** Newline-joined plain text. */
    fun plainText(): String = textLines().joinToString("\n")

    /** Lines that are not blank. Order kept. */
    fun nonBlank(): List<Line> = lines.filter { !it.isBlank }

    /** Timing quality bucket; higher is better. */
    fun qualityRank(): Int =
        when (timing) {
            // ESTIMATED ranks above NONE but does not count as synced.
            Timing.WORD -> 3
            Timing.LINE -> 2
            Timing.ESTIMATED -> 1
            Timing.NONE -> 0
        }
}
