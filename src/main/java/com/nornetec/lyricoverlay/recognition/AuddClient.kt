package com.nornetec.lyricoverlay.recognition

import com.nornetec.lyricoverlay.lyrics.Http
import com.nornetec.lyricoverlay.lyrics.Json
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/** Asks AudD's recognition API about a clip, sent as a base64 WAV with the user's [token]. */
class AuddClient(private val token: String) {
    /** [offsetSec] is the song position at the clip's start (AudD's timecode). */
    data class Match(val title: String, val artist: String, val album: String?, val offsetSec: Double?)

    /** The match for 16 kHz mono PCM, or null when nothing matched. Network faults throw. */
    fun recognize(pcm: ShortArray): Match? {
        val wav = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { wav.putShort(it) }
        val r = Http.postForm("https://api.audd.io/",
            listOf("api_token" to token, "audio" to Base64.getEncoder().encodeToString(wav.array())))
        val res = Json.obj(Json.parseObject(r.body), "result") ?: return null
        // "mm:ss" (or "hh:mm:ss") from the song's start
        val tc = Json.str(res, "timecode").split(":").mapNotNull { it.toDoubleOrNull() }
        return Match(Json.str(res, "title"), Json.str(res, "artist"), Json.str(res, "album").ifEmpty { null },
            if (tc.isEmpty()) null else tc.fold(0.0) { a, v -> a * 60 + v })
    }
}
