/*
 * Scores provider matches as a weighted fuzzy title/artist ratio and checks durations within a
 * tolerance, passing whenever either duration is missing or zero.
 */
package com.nornetec.lyricoverlay.lyrics

import kotlin.math.abs

/** Fuzzy title/artist scoring and duration tolerance checks for provider matches. */
object Matching {
    fun titleArtistScore(q: Query, title: String, artist: String): Double {
        val t = Fuzz.tokenSetRatio(TextUtil.normalize(q.title), TextUtil.normalize(title))
        val a = if (q.artist.isNotEmpty() && artist.isNotEmpty())
            Fuzz.tokenSetRatio(TextUtil.normalize(q.artist), TextUtil.normalize(artist)) else 70.0
        // Title weighs 0.65 and artist 0.35; e.g. a title ratio of 90 with an empty artist (fixed
        // 70) gives 58.5 + 24.5 = 83.
        return t * 0.65 + a * 0.35
    }

    fun durationOk(q: Query, d: Double?, tol: Double = 6.0): Boolean {
        if (q.duration == null || q.duration == 0.0 || d == null || d == 0.0) return true
        return abs(q.duration - d) <= tol
    }
}
