/*
 * Downloads an identification's cover at 400×400 and attaches it to the current result, logging
 * any failure at debug level.
 */
package com.nornetec.lyricoverlay.engine

import android.graphics.BitmapFactory
import android.util.Log
import java.net.URL

private suspend fun LyricsEngine.loadCover(ident: Identification) {
    try {
        val url = ident.coverUrl!!.replace("{w}", "400").replace("{h}", "400")
        val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        // The key check discards art that arrives after the track changed.
        synchronized(this) { if (current?.key == ident.key && bmp != null) { current = current?.copy(art = bmp); update { it.copy(art = bmp) } } }
    } catch (e: Exception) {
        Log.d(LyricsEngine.TAG, "cover: $e")
    }
}
