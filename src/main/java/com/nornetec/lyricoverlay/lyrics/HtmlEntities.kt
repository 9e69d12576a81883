package com.nornetec.lyricoverlay.lyrics

/** Decodes HTML character references: numeric (`&#39;`, `&#x27;`) and the common named ones. */
object HtmlEntities {
    private val REF = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);")
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00a0",
        "lsquo" to "\u2018", "rsquo" to "\u2019", "ldquo" to "\u201c", "rdquo" to "\u201d",
        "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026",
    )

    /** Unknown names and invalid code points stay as written. */
    fun unescape(s: String): String = REF.replace(s) { m ->
        val e = m.groupValues[1]
        val cp = when {
            e.startsWith("#x", true) -> e.substring(2).toIntOrNull(16)
            e.startsWith("#") -> e.substring(1).toIntOrNull()
            else -> null
        }
        if (cp != null && Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else NAMED[e] ?: m.value
    }
}
