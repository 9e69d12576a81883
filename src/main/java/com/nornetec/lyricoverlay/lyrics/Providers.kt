/*
 * Builds a new instance of every lyrics provider, in a fixed order.
 */
package com.nornetec.lyricoverlay.lyrics

fun defaultProviders(): List<LyricsProvider> = listOf(
    LrclibProvider(),
    YTMusicProvider(),
    MusixmatchProvider(),
    NetEaseProvider(),
    KugouProvider(),
    GeniusProvider(),
    LyricsOvhProvider(),
)
