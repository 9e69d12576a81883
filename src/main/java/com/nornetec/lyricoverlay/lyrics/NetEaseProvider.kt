/*
 * Searches NetEase first by artist plus title, then by title alone, and scores the returned songs
 * by title, artist and duration before downloading the best one's lyric. Credit lines are removed.
 * The rest is parsed as LRC when it still looks like LRC; otherwise bracket tags are stripped and
 * it becomes plain lyrics. Failed requests give an empty list.
 */
package com.nornetec.lyricoverlay.lyrics

import org.json.JSONObject

/**
 * Lenient NetEase search with credit-line filtering.
 * Tries a second query (title only) when the artist+title search finds nothing.
 */
class NetEaseProvider : LyricsProvider {
    override val name = "netease"
    private val search = "https://music.163.com/api/search/get"
    private val lyric = "https://music.163.com/api/song/lyric"
    private val headers = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64)",
        "Referer" to "https://music.163.com/",
        "Cookie" to "NMTID=00O; os=pc",
    )
    private val CREDIT = Regex("(作词|作曲|编曲|制作人|Producer|Written by)\\s*[:：]")
    private val BRACKET = Regex("\\[.*?\\]")

    private fun artistsOf(s: JSONObject): String =
        Json.objects(Json.arr(s, "artists")).joinToString(", ") { Json.str(it, "name") }

    override fun fetch(q: Query): List<Lyrics> {
        // With no artist the term equals the title, so only one search is made.
        val queries = if (q.artist.isNotEmpty()) listOf(q.term, q.title) else listOf(q.term)

        fun searchSongs(term: String): List<JSONObject> {
            val root = try {
                Json.parseObject(
                    Http.postForm(
                        search,
                        listOf("s" to term, "type" to "1", "limit" to "8", "offset" to "0"),
                        headers,
                    ).body
                )
            } catch (_: Exception) {
                // A failed request or an unparsable body gives an empty list, which lets the loop
                // try the next query.
                return emptyList()
            } ?: return emptyList()
            return Json.objects(Json.arr(Json.obj(root, "result"), "songs"))
        }

        val songs = ArrayList<JSONObject>()
        for (qterm in queries) {
            songs.addAll(searchSongs(qterm))
            // Stops at the first query that returns any songs.
            if (songs.isNotEmpty()) break
        }
        var best: JSONObject? = null
        // Starts at zero and needs a strictly higher score, so songs scoring zero or less are
        // never chosen and ties keep the earlier song.
        var bestScore = 0.0
        for (s in songs) {
            var sc = Matching.titleArtistScore(q, Json.str(s, "name"), artistsOf(s))
            val dur = (Json.dbl(s, "duration") ?: 0.0) / 1000.0
            // A duration mismatch costs 25 points: a song scoring 80 drops to 55 and fails the 65
            // cut-off below.
            if (!Matching.durationOk(q, dur, 8.0)) sc -= 25.0
            if (sc > bestScore) { bestScore = sc; best = s }
        }
        if (best == null || bestScore < 65.0) return emptyList()
        val sid = Json.str(best, "id")
        val lr = try {
            val body = Json.parseObject(
                Http.get("$lyric?" + Http.formEncode(listOf("id" to sid, "lv" to "1", "kv" to "1", "tv" to "-1")), headers).body
            )
            Json.str(Json.obj(body, "lrc"), "lyric")
        } catch (_: Exception) {
            return emptyList()
        }
        if (lr.isEmpty()) return emptyList()

        val artist = artistsOf(best)
        val title = Json.str(best, "name")
        // A missing or zero duration becomes null.
        val durSec = Json.dbl(best, "duration")?.let { it / 1000.0 }?.takeIf { it != 0.0 }
        // Drops lines holding a credit label followed by an ASCII or full-width colon.
        val kept = lr.split("\n").filter { !CREDIT.containsMatchIn(it) }.joinToString("\n")
        if (LrcParser.looksLikeLrc(kept)) {
            val parsed = LrcParser.parse(kept, name, title, artist, durSec) ?: return emptyList()
            return listOf(parsed)
        }
        // Not LRC, so bracketed tags are removed and the text is treated as unsynced.
        val cleaned = BRACKET.replace(kept, "")
        return listOf(TextUtil.plainToLyrics(cleaned, name, title, artist, durSec))
    }
}
