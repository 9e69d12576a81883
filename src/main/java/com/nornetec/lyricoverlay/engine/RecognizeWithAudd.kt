/*
 * Runs AudD recognition on the PCM samples with the stored token, returning null if an Exception
 * is thrown.
 */
package com.nornetec.lyricoverlay.engine

import com.nornetec.lyricoverlay.Prefs
import com.nornetec.lyricoverlay.recognition.AuddClient

internal suspend fun LyricsEngine.recognizeWithAudd(pcm: ShortArray): AuddClient.Match? =
    try { AuddClient(Prefs.auddToken).recognize(pcm) } catch (e: Exception) { null }
