/*
 * Looks up a track's length in seconds for a Query by asking Deezer search first and iTunes Search
 * second. Each stage keeps the single result that Matching.titleArtistScore rates highest against
 * the query's artist and title. It accepts that result only if it scores at least 75 and has a
 * nonzero duration. Deezer's value is returned as it stands, while iTunes milliseconds are divided
 * by 1000. Any failure in the Deezer stage falls through to iTunes, and any failure in the iTunes
 * stage yields null.
 */
package com.nornetec.lyricoverlay.lyrics

import org.json.JSONObject

/** Track duration from Deezer, with an iTunes Search fallback. */
object Duration {
    fun lookup(q: Query): Double? {
        try {
            val resp = Http.get(
                "https://api.deezer.com/search?" + Http.formEncode(
                    listOf(
                        "q" to "artist:\"${q.artist}\" track:\"${q.title}\"",
                        "limit" to "5",
                    ),
                )
            )
            var best: JSONObject? = null
            // Starting at 0 with a strict greater-than means a result needs a positive score to be
            // chosen, and on a tie the earlier result is kept.
            var bestScore = 0.0
            for (t in Json.objects(Json.arr(Json.parseObject(resp.body), "data"))) {
                val score = Matching.titleArtistScore(
                    q, Json.str(t, "title"), Json.str(Json.obj(t, "artist"), "name"),
                )
                if (score > bestScore) { best = t; bestScore = score }
            }
            val dur = best?.let { Json.dbl(it, "duration") }
            // Rejecting here, for example at a score of 74.9, a missing duration or a duration of
            // 0, drops through to the iTunes lookup.
            if (best != null && bestScore >= 75 && dur != null && dur != 0.0) return dur
        } catch (_: Exception) {
        }
        // Because the Deezer exception is swallowed above, a network or JSON error there still
        // reaches this fallback.
        try {
            val resp = Http.get(
                "https://itunes.apple.com/search?" + Http.formEncode(
                    listOf("term" to q.term, "entity" to "song", "limit" to "5"),
                )
            )
            var best: JSONObject? = null
            var bestScore = 0.0
            for (t in Json.objects(Json.arr(Json.parseObject(resp.body), "results"))) {
                val score = Matching.titleArtistScore(
                    q, Json.str(t, "trackName"), Json.str(t, "artistName"),
                )
                if (score > bestScore) { best = t; bestScore = score }
            }
            val dur = best?.let { Json.dbl(it, "trackTimeMillis") }
            // For example, trackTimeMillis 215000 gives 215.0 seconds.
            return if (best != null && bestScore >= 75 && dur != null && dur != 0.0) dur / 1000.0 else null
        } catch (_: Exception) {
            return null
        }
    }
}
