/*
 * Finds every element carrying the lyrics-container marker by backing up from the marker to its
 * enclosing `<div` and counting div depth to its close. Each body is collected, and scanning
 * resumes after it. It returns an empty string when no container is found. The cleanup passes run
 * in a fixed order: line breaks become newlines before tags are removed, and entities are
 * unescaped only after stripping, so escaped angle brackets survive as text.
 */
package com.nornetec.lyricoverlay.lyrics

/** Extract Genius lyric text from a song page's HTML: it regexes the opening
 *  `<div data-lyrics-container="true">` tag, walks to its matching close tag
 *  by div depth, concatenates the contents, then turns `<br>` into newlines,
 *  strips all tags, unescapes entities, strips `[section]` headers and the
 *  scrape furniture around the text. */
object GeniusHtml {
    private val OPEN = Regex("<div\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val TAG = Regex("<(/?)div\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val BR = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
    private val ANY_TAG = Regex("<[^>]+>")
    private val SECTION = Regex("\\[[^\\]]*\\]\\n?")
    /**
     * Lazily removes everything from the start through the first "N Contributors … Lyrics" header
     * that is directly followed by a non-space or a newline.
     */
    private val CONTRIB = Regex("^.*?\\d+\\s*Contributors?.*?Lyrics(?=\\S|\\n)", RegexOption.DOT_MATCHES_ALL)
    private val FURNITURE = Regex(
        "^(Translations?|Read More|See .*? Live|Get tickets.*)\\n",
        setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE),
    )
    private val ALSO_LIKE = Regex("You might also like\\n?")
    private val EMBED = Regex("\\d*\\s*Embed\\s*$")
    private val MANY_NL = Regex("\\n{3,}")

    fun extractLyrics(page: String): String {
        val marker = "data-lyrics-container=\"true\""
        val parts = ArrayList<String>()
        var from = 0
        while (true) {
            val hit = page.indexOf(marker, from).takeIf { it >= 0 } ?: break
            // Searches backward from four characters before the marker for the tag start; the hit
            // >= 4 guard keeps that start index non-negative.
            val openStart = if (hit >= 4) page.lastIndexOf("<div", hit - 4) else -1
            val openMatch = if (openStart >= 0) OPEN.matchAt(page, openStart) else null
            // If no div tag opens there, it jumps past this marker so the loop cannot find the
            // same hit forever.
            if (openMatch == null) { from = hit + 10; continue }
            var idx = openMatch.range.last + 1
            var open = 1
            // Nested opens add one and closes subtract one. idx ends just past the matching close
            // tag, or at page end if the div never closes, in which case the rest of the page is
            // taken.
            while (open != 0 && idx < page.length) {
                val tag = TAG.find(page, idx) ?: run { idx = page.length; break }
                open += if (tag.groupValues[1].isNotEmpty()) -1 else 1
                idx = tag.range.last + 1
            }
            // The slice still ends with the closing div tag, which ANY_TAG later removes.
            parts.add(page.substring(openMatch.range.last + 1, idx))
            // Resuming after the container keeps a marker nested inside it from being read twice.
            from = idx
        }
        if (parts.isEmpty()) return ""
        var text = parts.joinToString("\n")
        text = BR.replace(text, "\n")
        text = HtmlEntities.unescape(ANY_TAG.replace(text, ""))
        // Trimming each line lets the line-anchored FURNITURE pattern and the section removal
        // match cleanly.
        text = text.split("\n").joinToString("\n") { it.trim() }
        text = SECTION.replace(text, "")
        val head = if (text.length > 3000) text.substring(0, 3000) else text
        // "Read More" is only looked for in the first 3000 characters. If it is found, everything
        // up to and including it (9 characters) is dropped.
        if (head.contains("Read More")) text = text.substring(text.indexOf("Read More") + 9)
        text = CONTRIB.replaceFirst(text, "")
        text = FURNITURE.replace(text, "")
        text = ALSO_LIKE.replace(text, "")
        // Removes a trailing "Embed" with any count before it, and only at the very end of the
        // text.
        text = EMBED.replace(text, "")
        // Runs of three or more newlines left by the removals collapse to a single blank line.
        text = MANY_NL.replace(text, "\n\n")
        return text.trim()
    }
}
