package com.nornetec.lyricoverlay.engine

import android.graphics.Bitmap
import com.nornetec.lyricoverlay.sync.PlaybackClock

/** Identification result from any source. */
data class Identification(
    val title: String,
    val artist: String,
    val album: String = "",
    val durationSec: Double? = null,
    val positionSec: Double? = null,
    val tRef: Double = PlaybackClock.now(),
    val source: String,
    val key: String,
    val coverUrl: String? = null,
    val art: Bitmap? = null,
    /** Lyric lines delivered by Shazam's recognition, if any. */
    val shazamLyrics: List<String>? = null,
) {
    /**
     * With an empty artist the label is the bare title; otherwise "Song · Band".
     */
    fun label() = if (artist.isNotEmpty()) "$title · $artist" else title
}
