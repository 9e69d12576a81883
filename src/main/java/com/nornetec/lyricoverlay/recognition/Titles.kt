/*
 * Splits a raw media title, with an optional artist, into a cleaned track and artist pair.
 * cleanMediaTitle splits the title on separators and resolves a "left - right" first segment into
 * track and artist, using the given artist as a hint. If no artist results, it falls back to later
 * segments or a featuring credit. clean strips brackets, noise words and quote marks, and
 * looksLikeChannel blanks artists that read like channel names.
 */
package com.nornetec.lyricoverlay.recognition

/**
 * Cleans raw video titles into a plausible (track, artist) split.
 */
object Titles {

    /**
     * Matched case-insensitively on word boundaries, so it works both for stripping words in clean
     * and for rejecting candidate artist segments.
     */
    private val NOISE = Regex(
        "\\b(official|video|audio|music|lyrics?|lyric\\s*video|visualizer|visualiser|" +
        "full\\s*(song|video|audio)|hd|hq|4k|remaster(ed)?|\\d{4}\\s*remaster|mv|m/v|" +
        "version|extended|clean|explicit|cover\\s*art|out\\s*now|new\\s*song|latest|" +
        "song|track|video\\s*song|with\\s*lyrics|sub\\s*(español|indo|ita)|" +
        "color\\s*coded|karaoke|slowed|reverb|sped\\s*up|nightcore|8d|bass\\s*boosted|" +
        "tiktok|remix|mix|mashup|live|acoustic|title\\s*(song|track)|theme\\s*song|" +
        "full|premiere|premiering|exclusive|trailer|teaser)\\b",
        RegexOption.IGNORE_CASE)
    private val CHANNELISH = Regex(
        "\\b(vevo|records|music|series|official|channel|entertainment|studios?|films?|" +
        "tv|network|productions?|media|topic|sounds?|beats|hits|label|company|inc|ltd|llc)\\b",
        RegexOption.IGNORE_CASE)
    private val STRONG_CHANNEL = Regex(
        "vevo|records|topic|t-series|yrf|zee\\s*music|sony\\s*music|saregama|tips|eros|" +
        "official|lyrics|music\\s*india|desi\\s*music|speed\\s*records|white\\s*hill",
        RegexOption.IGNORE_CASE)
    /**
     * A plain hyphen is not a separator, so "A - B" stays in one segment for the dash split below.
     */
    private val SEP = "\\s*(?:\\||//|–|—|:|~)\\s*".toRegex()
    private val BRACKETS = "[(\\[{][^)\\]}]*[)\\]}]".toRegex()
    private val QUOTES = "[\"“”'‘’#*_]+".toRegex()
    /**
     * Captures the text after ft/feat/featuring up to a pipe, parenthesis, bracket or hyphen.
     */
    private val FEAT = "\\b(?:ft\\.?|feat\\.?|featuring)\\s+([^|()\\[\\]-]+)".toRegex(RegexOption.IGNORE_CASE)

    fun looksLikeChannel(name: String?): Boolean =
        name != null && (STRONG_CHANNEL.containsMatchIn(name) || CHANNELISH.containsMatchIn(name))

    /**
     * True when the package is a video player or browser (YouTube Music excluded),
     * or when the title looks like a video/stream title ("Song | Movie Name",
     * "Song (Lyrical) | ...", "...(Title Song) - ...").
     */
    fun isVideoish(pkg: String?, title: String): Boolean {
        val p = pkg ?: ""
        val byPkg = (p.contains("youtube") && !p.contains("music")) ||
            p.contains("chrome") || p.contains("firefox") || p.contains("browser") ||
            p.contains("vlc") || p.contains("mxtech") || p.contains("jio") ||
            p.contains("hotstar")
        // A title matches on any pipe, or on a noise word together with an opening parenthesis.
        val byTitle = title.contains('|') || (NOISE.containsMatchIn(title) && title.contains('('))
        return byPkg || byTitle
    }

    /** Returns (track, artist); artist may be "" if it looks like a channel. */
    fun cleanMediaTitle(rawTitle: String, rawArtist: String = ""): Pair<String, String> {
        // A trailing "- Topic" is removed before the channel check.
        var artist = rawArtist.replace(Regex("\\s*-\\s*topic$", RegexOption.IGNORE_CASE), "").trim()
        if (looksLikeChannel(artist)) artist = ""

        val feat = FEAT.find(rawTitle)
        // Blank segments are dropped, and if none remain the raw title is used as the track.
        val parts = rawTitle.split(SEP).filter { it.isNotBlank() }

        var track = parts.firstOrNull() ?: rawTitle
        if (track.contains(" - ")) {
            // With limit 2, "A - B - C" splits into "A" and "B - C".
            val (a, b) = track.split(" - ", limit = 2).map { it.trim() }
            val ca = clean(a); val cb = clean(b)
            track = ca
            if (cb.isNotEmpty()) {
                when {
                    ca.isEmpty() -> track = cb
                    // Compares only the first six characters of the known artist, so artist
                    // "Adele" with "Adele - Hello" yields artist "Adele" and track "Hello".
                    artist.isNotEmpty() &&
                        ca.lowercase().startsWith(artist.lowercase().take(6)) -> { artist = ca; track = cb }
                    artist.isNotEmpty() && cb.lowercase().startsWith(artist.lowercase().take(6)) -> artist = cb
                    // When the left side has more than three words, it stays the track and the
                    // right side becomes the artist only if none is known.
                    ca.split(" ").size > 3 -> { if (artist.isEmpty()) artist = cb }   // left looks like a phrase
                    else -> { artist = ca; track = cb }
                }
            }
        }
        if (artist.isEmpty()) {
            // For "Song | Movie Name | T-Series", "Movie Name" has two words and no channel match,
            // so it becomes the artist.
            for (p in parts.drop(1)) {
                val c = clean(p)
                val w = c.split(" ").filter { it.isNotEmpty() }.size
                if (c.isNotEmpty() && !looksLikeChannel(c) && w in 1..4 && !NOISE.containsMatchIn(p)) {
                    artist = c; break
                }
            }
            if (artist.isEmpty() && feat != null) artist = clean(feat.groupValues[1])
        }
        return clean(track) to clean(artist)
    }

    private fun clean(s: String): String {
        var t = BRACKETS.replace(s, " ")
        t = NOISE.replace(t, " ")
        t = QUOTES.replace(t, " ")
        t = t.replace(Regex("\\s+"), " ")
        // Only the ends are trimmed, so inner punctuation survives.
        return t.trim(' ', '-', '–', '—', '|', ':', '~', ',', '.')
    }
}
