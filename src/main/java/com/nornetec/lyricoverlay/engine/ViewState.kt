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
    val lyricsStatus: String = "",
    val paused: Boolean = false,
    val listening: Boolean = false,
    val identifying: Boolean = false,
    val level: Float = 0f,
    val authorized: Boolean = false,
    val playing: Boolean = false,
    /** The transport accepts a position seek. */
    val canSeek: Boolean = false,
    val listenSource: String = "",
    /** Optional notice to show alongside the state. */
    val listenWarning: String? = null,
    /** When this state was produced ([PlaybackClock.now]). */
    val activity: Double = PlaybackClock.now(),
)
