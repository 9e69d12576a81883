/*
 * Looks up synced lyrics through Musixmatch desktop API endpoints. fetch makes sure a user token
 * is held, searches five tracks, picks the best fuzzy match, then asks for word-timed richsync
 * lyrics and falls back to an LRC subtitle. Every request goes through get, which adds the app id,
 * the current token and a timestamp, and stores reply cookies for headers to send back. Token,
 * expiry and cookies live in the companion object, so all instances share them, and ensureToken
 * must run before the lyric calls so they carry the token. Any exception or unusable reply gives
 * an empty list.
 */
package com.nornetec.lyricoverlay.lyrics

import java.util.Locale

/**
 * Uses the unofficial desktop API (apic-desktop.musixmatch.com/ws/1.1/) with a free anonymous
 * usertoken.
 *
 * WARNING: this is an unofficial, undocumented API that Musixmatch can change or block at any
 * time. It is best-effort.
 */
class MusixmatchProvider : LyricsProvider {
    override val name = "musixmatch"
    private val root = "https://apic-desktop.musixmatch.com/ws/1.1/"
    /**
     * Matches a parenthesised "(feat ...)" group case-insensitively; strScore removes it before
     * comparing.
     */
    private val R_FEAT = Regex("\\((feat.+)\\)", RegexOption.IGNORE_CASE)

    // Process-wide: the token is kept for 600 s and cookies are stored with it, so reuse them
    // across fetches instead of requesting a fresh token on every song.
    companion object {
        @Volatile private var token: String? = null
        // Epoch seconds; ensureToken sets it to 600 s after the token was obtained.
        @Volatile private var tokenExpiry: Long = 0L
        // Guarded by synchronized(cookies) in both headers and rememberCookies; it keeps insertion
        // order, and a cookie name that is sent again replaces its value in place.
        private val cookies = LinkedHashMap<String, String>()
    }

    private fun headers(): Map<String, String> {
        val h = HashMap<String, String>()
        h["User-Agent"] = "python-requests/2.32"
        synchronized(cookies) {
            if (cookies.isNotEmpty()) {
                h["Cookie"] = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
            }
        }
        return h
    }

    private fun rememberCookies(r: Http.Response) {
        // Only the first Set-Cookie header entry is read. Each of its values is one cookie line,
        // cut at the first ';' to keep name=value, and pairs with no name before '=' are skipped.
        val sc = r.headers.entries.firstOrNull { it.key.equals("Set-Cookie", true) }?.value ?: return
        synchronized(cookies) {
            for (line in sc) {
                val pair = line.split(";")[0]
                val eq = pair.indexOf('=')
                if (eq > 0) cookies[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
            }
        }
    }

    private fun get(action: String, query: List<Pair<String, String>>): Http.Response {
        val q = ArrayList<Pair<String, String>>(query)
        q += "app_id" to "web-desktop-app-v1.0"
        token?.let { q += "usertoken" to it }
        // The current time in milliseconds makes each request URL different.
        q += "t" to System.currentTimeMillis().toString()
        val r = Http.get(root + action + "?" + Http.formEncode(q), headers())
        // Cookies from every reply, token.get included, are kept for later requests.
        rememberCookies(r)
        return r
    }

    private fun ensureToken(): Boolean {
        val now = System.currentTimeMillis() / 1000
        if (token != null && now < tokenExpiry) return true
        token = null // drop the expired token so token.get is requested without it
        val root = Json.parseObject(get("token.get", listOf("user_language" to "en")).body) ?: return false
        val message = Json.obj(root, "message") ?: return false
        val hdr = Json.obj(message, "header") ?: return false
        // A missing header or a status other than 200 leaves token null and returns false, so
        // fetch gives up.
        if (hdr.optInt("status_code", 0) != 200) return false
        val t = Json.str(Json.obj(message, "body"), "user_token")
        if (t.isEmpty()) return false
        token = t
        tokenExpiry = now + 600
        return true
    }

    private fun formatTime(t: Double): String {
        // Rounds to microseconds, then splits whole seconds from the fraction; floorMod keeps both
        // non-negative and wraps the seconds into one day. For example, 83.456 gives sec 83 and
        // frac 456000, so "01:23.45"; the fraction is truncated to hundredths.
        val tt = Math.rint(t * 1_000_000).toLong()
        val sec = Math.floorDiv(tt, 1_000_000L)
        val frac = Math.floorMod(tt, 1_000_000L)
        val s = Math.floorMod(sec, 86400L)
        return "%02d:%02d.%02d".format(Locale.ROOT, s / 60, s % 60, frac / 10000)
    }

    private fun strScore(a0: String, b0: String): Double {
        var a = a0.lowercase(); var b = b0.lowercase()
        // The feat group is dropped from both strings unless the query term itself mentions feat,
        // so a featured artist the query omits does not lower the score.
        if (!b.contains("feat")) { a = a.replace(R_FEAT, ""); b = b.replace(R_FEAT, "") }
        return Fuzz.tokenSetRatio(a, b)
    }

    private fun richsync(trackId: String): String? {
        val r = get("track.richsync.get", listOf("track_id" to trackId))
        if (!r.ok) return null
        val root = Json.parseObject(r.body) ?: return null
        val message = Json.obj(root, "message") ?: return null
        val hdr = Json.obj(message, "header") ?: return null
        if (hdr.optInt("status_code", 0) != 200) return null
        val richsyncBody = Json.str(Json.obj(Json.obj(message, "body"), "richsync"), "richsync_body")
        val arr = Json.parseArray(richsyncBody) ?: return null
        val sb = StringBuilder()
        for (obj in Json.objects(arr)) {
            // Lines without a ts start time are skipped. Each word's o offset is relative to its
            // line, and a missing offset puts the word at the line start; ts 12.0 with o 0.35
            // gives <00:12.35>.
            val ts = Json.dbl(obj, "ts") ?: continue
            sb.append("[").append(formatTime(ts)).append("] ")
            for (word in Json.objects(Json.arr(obj, "l"))) {
                val rel = Json.dbl(word, "o") ?: 0.0
                sb.append("<").append(formatTime(rel + ts)).append("> ")
                    .append(Json.str(word, "c")).append(" ")
            }
            sb.append("\n")
        }
        return sb.toString()
    }

    private fun subtitle(trackId: String): String? {
        val r = get("track.subtitle.get", listOf("track_id" to trackId, "subtitle_format" to "lrc"))
        if (!r.ok) return null
        val root = Json.parseObject(r.body) ?: return null
        val message = Json.obj(root, "message") ?: return null
        val body = Json.obj(message, "body") ?: return null
        val sub = Json.str(Json.obj(body, "subtitle"), "subtitle_body")
        // An empty subtitle body counts as no result.
        return sub.ifEmpty { null }
    }

    override fun fetch(q: Query): List<Lyrics> {
        var lrc: String? = null
        try {
            if (!ensureToken()) return emptyList()
            val r = get("track.search", listOf("q" to q.term, "page_size" to "5", "page" to "1"))
            val root = Json.parseObject(r.body) ?: return emptyList()
            val message = Json.obj(root, "message") ?: return emptyList()
            val hdr = Json.obj(message, "header") ?: return emptyList()
            if (hdr.optInt("status_code", 0) != 200) return emptyList()
            val body = Json.obj(message, "body") ?: return emptyList()
            val tracks = Json.objects(Json.arr(body, "track_list"))
                .mapNotNull { Json.obj(it, "track") }
            if (tracks.isEmpty()) return emptyList()
            // Scores "track_name artist_name" against the query term; sortedByDescending is
            // stable, so tied scores keep search order.
            val best = tracks.map { t ->
                val blob = Json.str(t, "track_name") + " " + Json.str(t, "artist_name")
                strScore(blob, q.term) to t
            }.sortedByDescending { it.first }.first()
            // Math.rint rounds before the 65 cut-off, so 64.6 passes while 64.4 fails.
            if (Math.rint(best.first) < 65.0) return emptyList()
            val trackId = Json.str(best.second, "track_id")
            // Richsync is tried first; the subtitle is fetched only when richsync returns null.
            lrc = richsync(trackId) ?: subtitle(trackId)
        } catch (_: Exception) {
            lrc = null // any failure here = no lyrics from musixmatch
        }
        // Both the empty case and the non-LRC case return nothing before parsing.
        if (lrc.isNullOrEmpty() || !LrcParser.looksLikeLrc(lrc)) return emptyList()
        val parsed = LrcParser.parse(lrc, name, q.title, q.artist, q.duration) ?: return emptyList()
        return listOf(parsed)
    }
}
