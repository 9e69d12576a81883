/*
 * Turns a 16 kHz mono clip into a Shazam signature, posts it as JSON to the tag endpoint, and
 * reads the first entry of matches and the track block of the reply into a ShazamMatch. A clip
 * that yields no signature, an empty matches array or a missing track all give null without a
 * request error. Faults from Http propagate to the caller.
 */
package com.nornetec.lyricoverlay.recognition

import com.nornetec.lyricoverlay.lyrics.Http
import com.nornetec.lyricoverlay.lyrics.Json
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/** Asks Shazam's recognition service (the discovery tag endpoint of its Android app) about a clip. */
class ShazamClient(private val language: String, private val country: String) {

    /** The match for 16 kHz mono PCM, or null when nothing matched. Network faults throw. */
    fun recognize(pcm16k: ShortArray): ShazamMatch? {
        val sig = ShazamSignature.fromPcm16k(pcm16k) ?: return null
        val body = JSONObject()
            .put("signature", JSONObject().put("uri", sig.uri).put("samplems", sig.sampleMs))
            .put("timestamp", System.currentTimeMillis()).put("timezone", TimeZone.getDefault().id)
        // Each call fills the path's two tag slots with fresh random UUIDs, so no two requests
        // share a URL.
        val url = "https://amp.shazam.com/discovery/v5/$language/$country/android/-/tag/${UUID.randomUUID()}/${UUID.randomUUID()}" +
            "?sync=true&webv3=true&sampling=true&connected=&shazamapiversion=v3&sharehub=true&video=v3"
        val r = Http.request("POST", url, mapOf("Content-Type" to "application/json", "Accept-Language" to language),
            body.toString().toByteArray())
        val root = Json.parseObject(r.body)
        val match = Json.objects(Json.arr(root, "matches")).firstOrNull() ?: return null
        val track = Json.obj(root, "track") ?: return null
        val sections = Json.objects(Json.arr(track, "sections"))
        val album = sections.flatMap { Json.objects(Json.arr(it, "metadata")) }
            .firstOrNull { Json.str(it, "title") == "Album" }?.let { Json.str(it, "text") }
        // Lyrics come from the first section typed LYRICS, with one string per array entry.
        // durationSec stays null because the reply is not read for it.
        val lyrics = sections.firstOrNull { Json.str(it, "type") == "LYRICS" }
            ?.let { Json.arr(it, "text") }?.let { a -> (0 until a.length()).map { a.optString(it) } }
        return ShazamMatch(Json.str(track, "title"), Json.str(track, "subtitle"), album, null,
            Json.dbl(match, "offset"), Json.str(track, "key"),
            Json.str(Json.obj(track, "images"), "coverart").ifEmpty { null }, lyrics)
    }
}
