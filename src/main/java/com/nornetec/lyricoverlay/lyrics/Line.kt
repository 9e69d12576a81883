package com.nornetec.lyricoverlay.lyrics

/**
 * LrcParser fills start and end in seconds; the last line's end stays null.
 */
data class Line(
    val text: String,
    val start: Double? = null,
    val end: Double? = null,
    val words: List<Word> = emptyList(),
) {
    val isBlank get() = text.isBlank()

    /** Word-synced when there are tokens and every token has a start time. */
    fun wordSynced(): Boolean = words.isNotEmpty() && words.all { it.start != null }
}
