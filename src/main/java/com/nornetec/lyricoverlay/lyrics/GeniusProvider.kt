package com.nornetec.lyricoverlay.lyrics

import org.json.JSONObject

/** Genius: the web search's song hits scored with [Matching], then the lyrics scraped off the song page. */
class GeniusProvider : LyricsProvider {
    override val name = "genius"
    private val headers = mapOf("User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")

    override fun fetch(q: Query): List<Lyrics> = try {
        val resp = Http.get(
            "https://genius.com/api/search/song?" + Http.formEncode(listOf("q" to q.term, "per_page" to "5")),
            headers,
        )
        var best: JSONObject? = null
        var bestScore = 0.0
        for (section in Json.objects(Json.arr(Json.obj(Json.parseObject(resp.body), "response"), "sections"))) {
            for (hit in Json.objects(Json.arr(section, "hits"))) {
                val r = Json.obj(hit, "result") ?: continue
                val s = Matching.titleArtistScore(q, Json.str(r, "title"), Json.str(r, "artist_names"))
                if (s > bestScore) { best = r; bestScore = s }
            }
        }
        val url = Json.str(best, "url")
        // Same bar as the other searching providers; genius has no duration to check.
        if (best == null || bestScore < 65 || url.isEmpty()) emptyList() else {
            val page = Http.get(url, headers)
            val text = if (page.ok) GeniusHtml.extractLyrics(page.body) else ""
            if (text.length < 40) emptyList()
            else listOf(TextUtil.plainToLyrics(text, name, Json.str(best, "title"), Json.str(best, "artist_names"), q.duration))
        }
    } catch (_: Exception) {
        emptyList()
    }
}
