/*
 * Looks up lyrics for a Query on LRCLIB in two stages. When a nonzero duration is known, an exact
 * /get lookup runs first, and fetch returns at once if it yields synced lyrics. Otherwise up to
 * three /search parameter sets run in order, and each set's results are scored and the best are
 * converted. Every accepted record goes through toLyrics, so it can add a synced candidate, a
 * plain one, or both. Request and parse errors are caught inside fetch, so callers receive
 * whatever was collected, which may be an empty list.
 */
package com.nornetec.lyricoverlay.lyrics

import org.json.JSONObject
import java.io.IOException

/** LRCLIB lyrics API: exact lookup first, then search. */
class LrclibProvider : LyricsProvider {
    override val name = "lrclib"
    private val base = "https://lrclib.net/api"

    @Throws(IOException::class)
    private operator fun get(path: String, params: List<Pair<String, String>>): String? {
        val resp = Http.get(
            "$base$path?${Http.formEncode(params)}",
            mapOf("User-Agent" to "lyric-overlay/1.0 (+https://project.example)")
        )
        return if (resp.status == 200) resp.body else null
    }

    /**
     * A synced candidate is added before the plain one. If LrcParser returns null, only the plain
     * version is added, and a record with neither field yields an empty list.
     */
    private fun toLyrics(rec: JSONObject): List<Lyrics> {
        val out = ArrayList<Lyrics>()
        val t = Json.str(rec, "trackName")
        val a = Json.str(rec, "artistName")
        val dur = Json.dbl(rec, "duration")
        val synced = Json.str(rec, "syncedLyrics")
        if (synced.isNotEmpty()) {
            val l = LrcParser.parse(synced, name, t, a, dur)
            if (l != null) out.add(l)
        }
        val plain = Json.str(rec, "plainLyrics")
        if (plain.isNotEmpty()) {
            out.add(TextUtil.plainToLyrics(plain, name, t, a, dur))
        }
        return out
    }

    override fun fetch(q: Query): List<Lyrics> {
        val out = ArrayList<Lyrics>()
        // exact /get first
        if (q.duration != null && q.duration != 0.0) {
            try {
                // Math.rint rounds halves to even, so a duration of 212.5 is sent as 212 and 213.5
                // as 214.
                val params = listOf(
                    "track_name" to q.title,
                    "artist_name" to q.artist,
                    "album_name" to q.album,
                    "duration" to Math.rint(q.duration).toLong().toString()
                )
                val txt = get("/get", params)
                val rec = if (txt != null) Json.parseObject(txt) else null
                // Plain-only results from this lookup stay in out and the search still runs, so
                // the final list can mix exact-lookup and search candidates.
                if (rec != null && !Json.bool(rec, "instrumental")) {
                    out.addAll(toLyrics(rec))
                    if (out.any { it.synced }) return out
                }
            } catch (_: Exception) {
            }
        }
        // search fallback
        val sets = ArrayList<List<Pair<String, String>>>()
        // The sets are tried in this order: structured title and artist, then the free-text term,
        // then the bare title, which is added only when an artist exists.
        sets.add(listOf("track_name" to q.title, "artist_name" to q.artist))
        sets.add(listOf("q" to q.term))
        if (q.artist.isNotEmpty()) sets.add(listOf("q" to q.title))
        for (params in sets) {
            val results: List<JSONObject>
            try {
                val txt = get("/search", params)
                results = Json.objects(if (txt != null) Json.parseArray(txt) else null)
            } catch (_: Exception) {
                continue
            }
            val scored = ArrayList<Pair<Double, JSONObject>>()
            for (rec in results) {
                if (Json.bool(rec, "instrumental")) continue
                val ts = Matching.titleArtistScore(
                    q, Json.str(rec, "trackName"), Json.str(rec, "artistName")
                )
                // Example: a title/artist score of 70 whose duration check fails drops to 45, and
                // a synced bonus of 8 gives 53, below the cutoff; a score of 56 that passes the
                // duration check with synced lyrics reaches 64 and is kept.
                val s = if (Matching.durationOk(q, Json.dbl(rec, "duration"), 8.0)) ts else ts - 25.0
                scored.add((s + if (Json.str(rec, "syncedLyrics").isNotEmpty()) 8 else 0) to rec)
            }
            // Because the list is sorted descending, the first score under 62 ends the loop, and
            // at most 8 records are converted per set.
            scored.sortByDescending { it.first }
            for ((s, rec) in scored.take(8)) {
                if (s < 62) break
                out.addAll(toLyrics(rec))
            }
            // Searching stops after the first set that produces any synced candidate; plain-only
            // results keep accumulating across sets.
            if (out.any { it.synced }) break
        }
        return out
    }
}
