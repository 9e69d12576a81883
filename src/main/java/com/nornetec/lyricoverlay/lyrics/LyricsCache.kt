/*
 * Caches fetched lyrics in a single JSON object that is loaded from lyrics.json in the given
 * directory when the cache is constructed. Entries are keyed by normalized artist and title. get
 * rebuilds a Lyrics from its entry, and put serializes one Lyrics and rewrites the whole file.
 * Both methods are synchronized on the instance because they share the in-memory object.
 */
package com.nornetec.lyricoverlay.lyrics

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** On-disk cache of lyrics per song, keyed by normalized artist|title. */
class LyricsCache(dir: File) {
    val path: File = File(dir, "lyrics.json")
    /**
     * A missing, unreadable or malformed file starts an empty cache, and the next successful put
     * overwrites that file.
     */
    private var data: JSONObject = try {
        if (path.exists()) JSONObject(path.readText()) else JSONObject()
    } catch (_: Exception) {
        JSONObject()
    }

    /**
     * Artist comes first; both parts go through TextUtil.normalize, so any inputs that normalize
     * alike share one entry.
     */
    private fun key(title: String, artist: String): String {
        return TextUtil.normalize(artist) + "|" + TextUtil.normalize(title)
    }

    @Synchronized
    fun get(title: String, artist: String): Lyrics? {
        // A missing key returns null. An entry missing a required field throws inside the try and
        // also returns null, but the entry stays in data.
        val o = data.optJSONObject(key(title, artist)) ?: return null
        return try {
            val lines = ArrayList<Line>()
            val arr = o.getJSONArray("lines")
            for (i in 0 until arr.length()) {
                val ln = arr.getJSONObject(i)
                val words = ArrayList<Word>()
                val ws = ln.optJSONArray("words")
                if (ws != null) {
                    for (j in 0 until ws.length()) {
                        val w = ws.getJSONObject(j)
                        words.add(Word(w.getString("text"), Json.dbl(w, "start"), Json.dbl(w, "end")))
                    }
                }
                lines.add(
                    Line(
                        ln.getString("text"), Json.dbl(ln, "start"), Json.dbl(ln, "end"), words
                    )
                )
            }
            // "+cache" marks the candidate as coming from disk, and put strips it again so
            // re-saving does not stack the suffix. The language field is not stored, so it comes
            // back as the default.
            Lyrics(
                lines,
                o.getString("source") + "+cache",
                o.getString("title"),
                o.getString("artist"),
                Json.dbl(o, "duration"),
                Timing.fromKey(o.getString("timing"))
            )
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun put(l: Lyrics) {
        // Entries with Timing.NONE (plain text) are still cached; only estimated timing and empty
        // line lists are skipped.
        if (l.timing == Timing.ESTIMATED || l.lines.isEmpty()) return  // never cache guessed timing
        val o = JSONObject()
        o.put("title", l.title)
        o.put("artist", l.artist)
        o.put("duration", l.duration ?: JSONObject.NULL)
        o.put("timing", l.timing.key)
        o.put("source", l.source.replace("+cache", ""))
        // The save time is recorded in seconds, and get never reads it.
        o.put("saved", System.currentTimeMillis() / 1000.0)
        val arr = JSONArray()
        for (ln in l.lines) {
            val no = JSONObject()
            no.put("text", ln.text)
            no.put("start", ln.start ?: JSONObject.NULL)
            no.put("end", ln.end ?: JSONObject.NULL)
            val ws = JSONArray()
            for (w in ln.words) {
                val wo = JSONObject()
                wo.put("text", w.text)
                wo.put("start", w.start ?: JSONObject.NULL)
                wo.put("end", w.end ?: JSONObject.NULL)
                ws.put(wo)
            }
            no.put("words", ws)
            arr.put(no)
        }
        o.put("lines", arr)
        // An existing entry under the same key is replaced, and the in-memory copy is updated even
        // if the file write below fails.
        data.put(key(l.title, l.artist), o)
        try {
            path.parentFile?.mkdirs()
            // Every put rewrites the whole map. Write failures are swallowed, so a failed save
            // lives only in memory until the process ends.
            path.writeText(data.toString())
        } catch (_: Exception) {
        }
    }
}
