package com.nornetec.lyricoverlay.lyrics

/** A source of candidate [Lyrics]. */
interface LyricsProvider {
    /**
     * Providers here pass this as the source of the candidates they build.
     */
    val name: String

    /** Return zero or more candidates (each a Lyrics). */
    fun fetch(q: Query): List<Lyrics>
}
