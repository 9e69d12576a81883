package com.nornetec.lyricoverlay.media

import android.graphics.Bitmap

/** A normalized "now playing" snapshot. Times are in seconds. */
data class NowPlaying(
    val title: String,
    val artist: String,
    val album: String,
    val durationSec: Double?,
    val positionSec: Double?,
    val playing: Boolean,
    /** PlaybackClock time (seconds) when [positionSec] was sampled. */
    val tRef: Double,
    val pkg: String,
    val art: Bitmap?,
) {
    /**
     * Only title and artist are lowercased, so the same song from two packages gives two keys.
     */
    val key: String get() = "$pkg|${title.lowercase()}|${artist.lowercase()}"
}
