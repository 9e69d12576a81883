package com.nornetec.lyricoverlay.lyrics

import com.nornetec.lyricoverlay.lyrics.Json.arr
import com.nornetec.lyricoverlay.lyrics.Json.obj
import com.nornetec.lyricoverlay.lyrics.Json.objects
import com.nornetec.lyricoverlay.lyrics.Json.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * YouTube Music, through the undocumented youtubei endpoints: song search, the "next" payload
 * exposes the lyrics tab browse id, and the lyrics arrive either line-timed (mobile client) or as
 * plain text (description shelf). Any failure makes this provider return [] .
 */
class YTMusicProvider : LyricsProvider {
    override val name = "ytmusic"

    /**
     * Tries the full term first and, when an artist is known, the bare title as a second search,
     * keeping the single highest-scoring hit across both. It then resolves that hit's lyrics tab
     * and loads lyrics from it. Any exception from network or parsing ends as an empty list
     * instead of propagating.
     */
    override fun fetch(q: Query): List<Lyrics> = try {
        val queries = if (q.artist.isNotEmpty()) listOf(q.term, q.title) else listOf(q.term)
        var best: Hit? = null
        // Starting at 0.0 means a hit is remembered only if its score is positive. Ties keep the
        // earlier hit because the comparison below is strict.
        var bestScore = 0.0
        for (query in queries) {
            for (h in search(query)) {
                var s = Matching.titleArtistScore(q, h.title, h.artists)
                // A duration mismatch lowers a hit's score by 25 instead of discarding it. A score
                // of 90 becomes 65, which the 65 cutoff below still accepts, while 85 becomes 60
                // and is rejected.
                if (!Matching.durationOk(q, h.duration, 8.0)) s -= 25.0
                if (s > bestScore) {
                    best = h
                    bestScore = s
                }
            }
            // A score of 75 or more after the full-term search skips the title-only search.
            // Otherwise the second query may still replace the best hit.
            if (bestScore >= 75) break
        }
        val hit = best
        // A best hit scoring below 65 is treated as no match at all.
        if (hit == null || bestScore < 65) {
            emptyList()
        } else {
            // Both later steps return null when any piece is missing, and each null becomes an
            // empty result here.
            val browseId = lyricsBrowseId(hit.videoId) ?: return emptyList()
            val lyrics = fetchLyrics(browseId, hit) ?: return emptyList()
            listOf(lyrics)
        }
    } catch (e: Exception) {
        emptyList()
    }

    // ---- searching ---------------------------------------------------------------------------

    private class Hit(val videoId: String, val title: String, val artists: String, val duration: Double?)

    /**
     * Searches with the songs filter through the web client and turns matching renderers, found at
     * any depth, into hits. Items lacking a video id or title are skipped and don't count toward
     * the cap of five.
     */
    private fun search(term: String): List<Hit> {
        val body = JSONObject().put("query", term).put("params", SONGS_FILTER)
        val json = post("search", body, mobile = false) ?: return emptyList()
        val renderers = mutableListOf<Any>()
        walk(json, "musicResponsiveListItemRenderer", renderers)
        val out = mutableListOf<Hit>()
        for (r in renderers) {
            val item = r as? JSONObject ?: continue
            val videoId = item.obj("playlistItemData").str("videoId")
            if (videoId.isEmpty()) continue
            val columns = item.arr("flexColumns").objects()
            val title = runs(columns.getOrNull(0)).firstOrNull()?.str("text").orEmpty()
            if (title.isEmpty()) continue
            val artists = mutableListOf<String>()
            var duration: Double? = null
            // Only runs whose browse id starts with "UC" count as artists. Every run is also tried
            // as a duration, and the last one that parses wins.
            for (run in runs(columns.getOrNull(1))) {
                val text = run.str("text")
                val artistId = run.obj("navigationEndpoint").obj("browseEndpoint").str("browseId")
                if (artistId.startsWith("UC")) artists += text
                parseDuration(text)?.let { duration = it }
            }
            out += Hit(videoId, title, artists.joinToString(", "), duration)
            if (out.size >= 5) break
        }
        return out
    }

    /**
     * The chain is called on a possibly null column, which callers pass when getOrNull finds no
     * such column.
     */
    private fun runs(col: JSONObject?): List<JSONObject> =
        col.obj("musicResponsiveListItemFlexColumnRenderer").obj("text").arr("runs").objects()

    // ---- fetching ----------------------------------------------------------------------------

    private fun lyricsBrowseId(videoId: String): String? {
        // The playlist id is the video id prefixed with RDAMVM. Only the tab renderers of the
        // response are examined afterwards.
        val body = JSONObject()
            .put("videoId", videoId)
            .put("playlistId", "RDAMVM$videoId")
            .put("enablePersistentPlaylistPanel", true)
            .put("isAudioOnly", true)
            .put("tunerSettingValue", "AUTOMIX_SETTING_NORMAL")
            .put(
                "watchEndpointMusicSupportedConfigs",
                JSONObject().put(
                    "watchEndpointMusicConfig",
                    JSONObject()
                        .put("hasPersistentPlaylistPanel", true)
                        .put("musicVideoType", "MUSIC_VIDEO_TYPE_ATV"),
                ),
            )
        val json = post("next", body, mobile = false) ?: return null
        val renderers = mutableListOf<Any>()
        walk(json, "tabRenderer", renderers)
        for (t in renderers) {
            val tab = t as? JSONObject ?: continue
            val browse = tab.obj("endpoint").obj("browseEndpoint") ?: continue
            val pageType = browse.obj("browseEndpointContextSupportedConfigs")
                .obj("browseEndpointContextMusicConfig")
                .str("pageType")
            val browseId = browse.str("browseId")
            // A tab qualifies either by its explicit lyrics page type or, when no page type is
            // present, by a browse id starting with "MPLYt". The first qualifying tab in walk
            // order wins.
            if (pageType == "MUSIC_PAGE_TYPE_TRACK_LYRICS" || (pageType.isEmpty() && browseId.startsWith("MPLYt"))) {
                return browseId
            }
        }
        return null
    }

    /**
     * Tries the mobile client for timed rows first. It falls back to the web client's description
     * shelf when rows are missing, too short, or have too few non-empty lines.
     */
    private fun fetchLyrics(browseId: String, hit: Hit): Lyrics? {
        // Line-timed lyrics come from the mobile client, plain text from the web client.
        val timed = JSONObject()
            .put("browseId", browseId)
        val br = post("browse", timed, mobile = true)
        val lyricsData = br?.obj("contents")
            .obj("elementRenderer")
            .obj("newElement")
            .obj("type")
            .obj("componentType")
            .obj("model")
            .obj("timedLyricsModel")
            .obj("lyricsData")
        val rows = lyricsData.arr("timedLyricsData").objects()
        if (rows.isNotEmpty()) {
            // Timing is used only when every row has a cue range. A single row without one sends
            // all rows down the plain-text path.
            val hasCues = rows.all { it.has("cueRange") }
            val plain = rows.joinToString("\n") { it.str("lyricLine") }
            if (hasCues) {
                val lines = rows.map { row ->
                    val cue = row.obj("cueRange")
                    var t = row.str("lyricLine").trim()
                    // Note and ellipsis placeholders become empty text, so they keep their timing
                    // slot but don't count as lyric lines below.
                    if (t == "♪" || t == "♫" || t == "...") t = ""
                    Line(
                        t,
                        cue.str("startTimeMilliseconds").toDoubleOrNull()?.div(1000.0) ?: 0.0,
                        cue.str("endTimeMilliseconds").toDoubleOrNull()?.div(1000.0),
                    )
                }
                // Fewer than four non-empty lines falls through to the description shelf instead
                // of returning sparse timed lyrics.
                if (lines.count { it.text.isNotEmpty() } >= 4) {
                    return Lyrics(lines, name, hit.title, hit.artists, hit.duration, Timing.LINE)
                }
            } else if (plain.trim().length >= 40) {
                return TextUtil.plainToLyrics(plain, name, hit.title, hit.artists, hit.duration)
            }
        }
        // Plain text on the description shelf.
        val panel = JSONObject().put("browseId", browseId)
        val p = post("browse", panel, mobile = false) ?: return null
        val renderers = mutableListOf<Any>()
        walk(p, "musicDescriptionShelfRenderer", renderers)
        for (d in renderers) {
            val desc = d as? JSONObject ?: continue
            // Runs are concatenated with no separator. The first shelf reaching 40 trimmed
            // characters is used.
            val body = desc.obj("description").arr("runs").objects().joinToString("") { it.str("text") }
            if (body.trim().length >= 40) {
                return TextUtil.plainToLyrics(body, name, hit.title, hit.artists, hit.duration)
            }
        }
        return null
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private fun context(mobile: Boolean): JSONObject {
        val client = JSONObject()
        if (mobile) {
            client.put("clientName", "ANDROID_MUSIC")
            client.put("clientVersion", "7.21.50")
        } else {
            // The web client version embeds the current UTC date in the form 1.yyyyMMdd.01.00, so
            // the string changes each day.
            val date = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
            client.put("clientName", "WEB_REMIX")
            client.put("clientVersion", "1.$date.01.00")
        }
        client.put("hl", "en")
        return JSONObject().put("client", client).put("user", JSONObject())
    }

    private fun post(endpoint: String, body: JSONObject, mobile: Boolean): JSONObject? {
        // Each caller builds a fresh body, so adding the context here mutates only that request's
        // object.
        body.put("context", context(mobile))
        val res = Http.request("POST", "$BASE$endpoint$PARAMS", HEADERS, body.toString().toByteArray())
        // Any status other than 200 yields null, which every caller treats as no result.
        return if (res.status == 200) Json.parseObject(res.body) else null
    }

    companion object {
        private const val BASE = "https://music.youtube.com/youtubei/v1/"
        private const val PARAMS = "?alt=json"

        private const val SONGS_FILTER = "EgWKAQIIAWoMEA4QChADEAQQCRAF"

        private val HEADERS = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:88.0) Gecko/20100101 Firefox/88.0",
            "Accept" to "*/*",
            "Content-Type" to "application/json",
            "Origin" to "https://music.youtube.com",
        )

        /**
         * Accepts "m:ss" or "h:mm:ss", requiring exactly two digits after each colon.
         */
        private val DURATION = Regex("""^(\d+):(\d{2})(?::(\d{2}))?$""")

        /**
         * With two groups the first is minutes, so "3:45" gives 225.0. With three groups it is
         * hours, so "1:02:03" gives 3723.0. Text such as "3:4" or an album title returns null.
         */
        fun parseDuration(s: String): Double? {
            val m = DURATION.find(s.trim()) ?: return null
            val h = m.groupValues[1].toInt()
            val mm = m.groupValues[2].toInt()
            val ss = m.groupValues[3]
            return if (ss.isEmpty()) (h * 60 + mm).toDouble() else (h * 3600 + mm * 60 + ss.toInt()).toDouble()
        }

        /** Collect every [key] value anywhere in the payload. */
        fun walk(o: Any?, key: String, out: MutableList<Any>) {
            when (o) {
                is JSONObject -> {
                    val it = o.keys()
                    while (it.hasNext()) {
                        val k = it.next()
                        val v = o.opt(k)
                        // A match is added before its own value is searched. An outer match
                        // therefore precedes any nested match with the same key, and nested
                        // matches are still collected.
                        if (k == key && v != null) out += v
                        walk(v, key, out)
                    }
                }
                is JSONArray -> for (i in 0 until o.length()) walk(o.opt(i), key, out)
            }
        }
    }
}
