/*
 * Converts text between two named schemes using a cached SchemeMap for the pair. Gurmukhi and
 * bengali input is rewritten first, and for roman targets accents are moved ahead of yogavaahas.
 * The text is then scanned by greedy longest match. A toggle remembers that the last roman unit
 * was a consonant, so its inherent 'a' is emitted unless a vowel mark or virama follows.
 */
package com.nornetec.lyricoverlay.lyrics

/**
 * Pure-Kotlin transliteration for Indic scripts: longest-match scheme mapping,
 * addak / nukta fix-ups, inherent vowel "a" for roman targets and accent reordering.
 */
object Sanscript {
    /**
     * Built maps are cached under the key "from>to"; the cache is only touched inside the
     * synchronized map function.
     */
    private val maps = HashMap<String, SchemeMap>()

    @Synchronized
    private fun map(from: String, to: String): SchemeMap? {
        val key = "$from>$to"
        maps[key]?.let { return it }
        // If either scheme name is missing from SchemeData.ALL, null is returned and nothing is
        // cached.
        val f = SchemeData.ALL[from] ?: return null
        val t = SchemeData.ALL[to] ?: return null
        val m = SchemeMap(f, t)
        maps[key] = m
        return m
    }

    /**
     * True only for a scheme in SchemeData.ALL whose isRoman flag is false.
     */
    fun supported(script: String): Boolean =
        script in SchemeData.ALL && !SchemeData.ALL[script]!!.isRoman

    private object Gurmukhi {
        val ADDAK = listOf(
            "\u0a15\u0a16" to "\u0a15", "\u0a17\u0a18" to "\u0a17", "\u0a1a\u0a1b" to "\u0a1a",
            "\u0a1c\u0a1d" to "\u0a1c", "\u0a1f\u0a20" to "\u0a1f", "\u0a21\u0a22" to "\u0a21",
            "\u0a24\u0a25" to "\u0a24", "\u0a26\u0a27" to "\u0a26", "\u0a2a\u0a2b" to "\u0a2a",
            "\u0a2c\u0a2d" to "\u0a2c"
        ).map { (dup, single) -> Regex("\u0a71([$dup])") to single }
        val NUKTA =
            Regex("\u0a71([\u0a2f\u0a30\u0a32\u0a35\u0a38\u0a3c\u0a38\u0a39\u0a19\u0a1e\u0a23\u0a28\u0a2e\u0a1c\u0a3c\u0a5c\u0a2b\u0a3c])")
    }

    private val KHANDA_TA = Regex("\u09ce") // khanda Ta U+09CE -> Ta + virama

    private fun Regex.sub(s: String, transform: (MatchResult) -> String): String =
        replace(s) { transform(it) }

    /** gurmukhi source: expand addak before the following consonant into consonant + virama */
    private fun preprocGurmukhi(data: String): String {
        var result = data
        // Each ADDAK regex matches the addak followed by one of its paired letters and rewrites it
        // as the single letter, the virama, then the matched letter.
        for ((re, single) in Gurmukhi.ADDAK) result = re.sub(result) { "$single\u0a4d${it.groupValues[1]}" }
        result = Gurmukhi.NUKTA.sub(result) { "${it.groupValues[1]}\u0a4d${it.groupValues[1]}" }
        return result
    }

    /** bengali source: map khanda Ta to Ta + virama */
    private fun preprocBengali(data: String): String = KHANDA_TA.replace(data) { "\u09a4\u09cd" }

    /** escape every char of a set into a `\uXXXX`-escaped regex character class */
    private fun charClass(chars: Iterable<String>): String {
        val sb = StringBuilder("[")
        for (c in chars) for (ch in c) sb.append("\\u%04x".format(ch.code))
        sb.append("]")
        return sb.toString()
    }

    fun transliterate(data0: String, from: String, to: String): String {
        // Unknown scheme names return the input unchanged.
        val map = map(from, to) ?: return data0
        var data = data0
        when (from) {
            "gurmukhi" -> data = preprocGurmukhi(data)
            "bengali" -> data = preprocBengali(data)
        }
        val toRoman = map.to.isRoman
        // Runs only when accents map into the target; a yogavaaha Y followed by an accent A
        // becomes A Y.
        if (toRoman && map.accents.isNotEmpty()) {
            val yog = (map.from.groups["yogavaahas"]?.keys ?: emptyList<String>())
            val re = Regex("(${charClass(yog)})(${charClass(map.accents.keys)})")
            data = re.sub(data) { mr -> mr.groupValues[2] + mr.groupValues[1] }
        }
        val vowelMarks = map.vowelMarks
        val vir = map.virama
        val con = map.consonants
        val novir = map.nonMarksViraama
        val o = StringBuilder()
        var i = 0
        var toggle = false
        // The loop runs one step past the end, where the window is empty and only the fallback
        // below runs.
        while (i <= data.length) {
            var done = false
            // The window holds at most maxKeyLength chars and shrinks from the right until it
            // matches a nonMarksViraama key or is one char long.
            var s = data.substring(i, minOf(i + map.maxKeyLength, data.length))
            while (s.isNotEmpty()) {
                when {
                    s.length == 1 -> {
                        // Only single chars are checked against vowel marks and virama. A mark or
                        // virama takes the place of a pending 'a', and any other char emits the
                        // 'a' first: consonant+consonant gives first, 'a', second.
                        if (s in vowelMarks) o.append(vowelMarks[s])
                        else if (s in vir) o.append(vir[s])
                        else {
                            if (toggle && toRoman) o.append('a')
                            o.append(novir[s] ?: s)
                        }
                    }
                    s in novir -> {
                        if (toggle && toRoman) o.append('a')
                        o.append(novir[s])
                    }
                    else -> { s = s.substring(0, s.length - 1); continue }
                }
                done = true
                toggle = (toRoman && s in con) // after a roman consonant an inherent 'a' may still be due
                i += s.length
                break
            }
            // safety net: never silently drop a char we can't map (emit it verbatim)
            if (!done) {
                // A pending consonant gets the first virama value, or nothing if the map has none.
                if (toggle) { o.append(vir.values.firstOrNull() ?: "") }
                if (i < data.length) {
                    o.append(data[i])
                    toggle = false
                }
                i += 1
            }
        }
        if (toggle && toRoman) o.append('a')
        return o.toString()
    }
}
