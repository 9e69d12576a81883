/*
 * Runs Shazam recognition on the PCM samples, logging any failure as a warning and returning null
 * instead.
 */
package com.nornetec.lyricoverlay.engine

import android.util.Log
import com.nornetec.lyricoverlay.recognition.ShazamMatch

internal suspend fun LyricsEngine.recognizeWithShazam(pcm: ShortArray): ShazamMatch? =
    runCatching { shazam.recognize(pcm) }
        .onFailure { Log.w(LyricsEngine.TAG, "shazam: $it") }
        .getOrNull()
