/*
 * Fetches plain-text lyrics for the query's artist and title from lyrics.ovh and returns at most
 * one candidate built by TextUtil.plainToLyrics. Any exception, non-200 status or short text
 * yields an empty list.
 */
package com.nornetec.lyricoverlay.lyrics

import org.json.JSONObject

/** lyrics.ovh plain-text lyrics provider. */
class LyricsOvhProvider : LyricsProvider {
    override val name = "lyrics.ovh"
    /**
     * Without multiline mode, ^ matches only at the start of the text, so only a first line with
     * this prefix, plus its newline, is removed.
     */
    private val PAROLES = Regex("^Paroles de la chanson.*\\n")

    override fun fetch(q: Query): List<Lyrics> {
        var rec: JSONObject? = null
        try {
            val resp = Http.get(
                "https://api.lyrics.ovh/v1/${Http.quote(q.artist)}/${Http.quote(q.title)}"
            )
            if (resp.status == 200) rec = Json.parseObject(resp.body)
        } catch (_: Exception) {
            return emptyList()
        }
        if (rec == null) return emptyList()
        var lyrics = Json.str(rec, "lyrics").trim()
        // Texts shorter than 40 characters after trimming are rejected before the prefix is
        // stripped.
        if (lyrics.length < 40) return emptyList()
        lyrics = PAROLES.replaceFirst(lyrics, "")
        return listOf(
            TextUtil.plainToLyrics(lyrics, name, q.title, q.artist, q.duration)
        )
    }
}
