/*
 * Passes a NowPlaying update straight to the engine's onMedia handler.
 */
package com.nornetec.lyricoverlay.engine

import com.nornetec.lyricoverlay.media.NowPlaying

private fun LyricsEngine.forwardMedia(np: NowPlaying) { onMedia(np) }
