package com.nornetec.lyricoverlay.engine

import android.graphics.Bitmap
import com.nornetec.lyricoverlay.lyrics.Lyrics
import com.nornetec.lyricoverlay.sync.PlaybackClock

/** Immutable snapshot of the engine's view state. */
data class ViewState(
    val status: String = "Starting…",
    val title: String = "",
    val artist: String = "",
    val art: Bitmap? = null,
    val lyrics: Lyrics? = null,
    val timingLabel: String = "",
    val paused: Boolean = false,
    val listening: Boolean = false,
    val identifying: Boolean = false,
    val audioLevel: Float = 0f,
    val hasSession: Boolean = false,
    val playing: Boolean = false,
    /** The transport accepts a position seek. */
    val canSeek: Boolean = false,
    val sourceLabel: String = "",
    /** Optional notice to show alongside the state. */
    val warning: String? = null,
    /** When this state was produced ([PlaybackClock.now]). */
    val activity: Double = PlaybackClock.now(),
)
