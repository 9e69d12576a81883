package com.nornetec.lyricoverlay.lyrics

/** A fetch request: title, artist, album and duration of the track. */
data class Query(
    val title: String,
    val artist: String,
    val album: String = "",
    val duration: Double? = null,
) {
    /**
     * With an empty artist, trim drops the leading space, so term equals title.
     */
    val term: String get() = "$artist $title".trim()
}
