package com.nornetec.lyricoverlay.recognition

/** A recognised track; [offsetSec] is the song position at the clip's start. */
data class ShazamMatch(
    val title: String,
    val artist: String,
    val album: String?,
    val durationSec: Double?,
    val offsetSec: Double?,
    val key: String,
    val coverUrl: String?,
    val lyricsLines: List<String>?,
)
