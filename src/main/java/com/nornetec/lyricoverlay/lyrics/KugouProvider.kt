/*
 * Looks up lyrics on the Kugou lyrics service in two requests: a keyword search returning
 * candidates, then a download of the chosen candidate's LRC as base64 text. fetch scores every
 * candidate on title and artist, penalises duration mismatches, and keeps the best only above a
 * threshold. The decoded text has credit and title lines stripped by cleanLrc, then becomes timed
 * lyrics via LrcParser, or plain lyrics when it has too few line tags. Every failure returns an
 * empty list.
 */
package com.nornetec.lyricoverlay.lyrics

import java.util.Base64
import org.json.JSONObject

/**
 * Kugou (酷狗) source. Two-step protocol:
 *   GET search?keyword=... -> candidates[] { id, accesskey, song, singer, duration(ms) }
 *   GET download?id=..&accesskey=..&fmt=lrc -> { content: base64(lrc) }
 */
class KugouProvider : LyricsProvider {
    override val name = "kugou"
    private val search = "http://lyrics.kugou.com/search"
    private val download = "http://lyrics.kugou.com/download"
    private val headers = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/124 Safari/537.36"
    )
    /**
     * Used only in the plain-text fallback, to remove every bracketed tag, timed or not.
     */
    private val BRACKET = Regex("\\[.*?\\]")
    // Simple-format bracketed metadata prefix: "[artist:..]" "[ti:..]" "[by:..]" etc.
    private val LEADING_TAGS = Regex("^(\\[[^\\]]*\\])+")

    companion object {
        private val CREDIT = Regex(
            "(作词|作曲|编曲|制作人|监制|混音|母带|发行|出品|录音|吉他|鼓|贝斯|键盘|和声|" +
            "Lyrics?\\s+by|Composed\\s+by|Arranged\\s+by|Produced\\s+by|Producer|Written\\s+by|" +
            "Mixed\\s+by|Mastered\\s+by|Vocals?\\s*[:：]|OP\\s*[:：]|SP\\s*[:：])",
            RegexOption.IGNORE_CASE,
        )

        // Remove credit lines and title/artist duplicate lines from an LRC stream, in the first 12 lines.
        fun cleanLrc(
            text: String,
            title: String,
            artist: String,
            leading: Regex = Regex("^(\\[[^\\]]*\\])+"),
        ): String {
            // When both title and artist are empty, the target is empty and only the credit regex
            // can drop lines.
            val target = TextUtil.normalize("$title $artist")
            // Only indexes 0 to 11 are checked. Lines whose body is empty after the leading tags
            // are removed are kept, so bare timestamps still end the line before them.
            return text.replace("\r", "").split("\n").filterIndexed { i, raw ->
                if (i >= 12) return@filterIndexed true
                val body = leading.replace(raw, "").trim()
                if (body.isEmpty()) return@filterIndexed true
                !(CREDIT.containsMatchIn(body) ||
                    (target.isNotEmpty() && Fuzz.tokenSetRatio(TextUtil.normalize(body), target) >= 90.0))
            }.joinToString("\n")
        }
    }

    private fun search(keyword: String, duration: Double?): List<JSONObject> {
        val params = mutableListOf(
            "ver" to "1", "man" to "yes", "client" to "pc", "keyword" to keyword
        )
        if (duration != null && duration > 0) {
            // Seconds become milliseconds, e.g. 215.4 becomes "215400". A null or non-positive
            // duration sends no duration parameter.
            params += "duration" to (duration * 1000).toLong().toString()
        }
        val resp = Http.get("$search?${Http.formEncode(params)}", headers)
        if (resp.status != 200) return emptyList()
        return Json.objects(Json.arr(Json.parseObject(resp.body), "candidates"))
    }

    override fun fetch(q: Query): List<Lyrics> {
        var candidates: List<JSONObject> = emptyList()
        // With an artist, the full term is tried first, then the title alone. A search that throws
        // moves on to the next keyword, and the loop stops at the first non-empty result.
        val keywords = if (q.artist.isNotEmpty()) listOf(q.term, q.title) else listOf(q.term)
        for (kw in keywords) {
            try {
                candidates = search(kw, q.duration)
            } catch (e: Exception) {
                continue
            }
            if (candidates.isNotEmpty()) break
        }
        var best: JSONObject? = null
        var bestS = 0.0
        for (c in candidates) {
            var s = Matching.titleArtistScore(q, Json.str(c, "song"), Json.str(c, "singer"))
            val dur = (Json.dbl(c, "duration") ?: 0.0) / 1000.0
            // A score of 85 with a duration outside the 8.0 tolerance drops to 60, below the 65
            // cut-off.
            if (!Matching.durationOk(q, dur, 8.0)) s -= 25.0
            // The strict comparison keeps the first of equal scores and never picks a score of 0
            // or less.
            if (s > bestS) { bestS = s; best = c }
        }
        val hit = best
        if (hit == null || bestS < 65.0) return emptyList()

        val lrc: String
        try {
            val url = "$download?${
                Http.formEncode(
                    listOf(
                        "ver" to "1", "client" to "pc",
                        "id" to Json.str(hit, "id"), "accesskey" to Json.str(hit, "accesskey"),
                        "fmt" to "lrc", "charset" to "utf8",
                    )
                )
            }"
            // The response status is not checked here. A missing body or bad base64 ends in the
            // catch below.
            val obj = Json.parseObject(Http.get(url, headers).body) ?: return emptyList()
            val raw = Base64.getDecoder().decode(Json.str(obj, "content"))
            lrc = String(raw, Charsets.UTF_8)
        } catch (e: Exception) {
            return emptyList()
        }
        if (lrc.isBlank()) return emptyList()

        val sTitle = Json.str(hit, "song")
        val sArtist = Json.str(hit, "singer")
        // A missing duration gives 0.0, which is passed on as null.
        val sDur = (Json.dbl(hit, "duration") ?: 0.0) / 1000.0

        val cleaned = cleanLrc(lrc, sTitle, sArtist, LEADING_TAGS)
        if (LrcParser.looksLikeLrc(cleaned)) {
            val parsed = LrcParser.parse(cleaned, name, sTitle, sArtist, sDur.takeIf { it != 0.0 })
                ?: return emptyList()
            // Matches with fewer than four non-blank lines are rejected.
            return if (parsed.nonBlank().size >= 4) listOf(parsed) else emptyList()
        }
        return listOf(
            TextUtil.plainToLyrics(cleaned.replace(BRACKET, ""), name, sTitle, sArtist, sDur.takeIf { it != 0.0 })
        )
    }
}
