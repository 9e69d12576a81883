package com.nornetec.lyricoverlay.lyrics

/**
 * Display-time transliteration of Indic lyrics to a casual romanized form —
 * Devanagari and Gurmukhi alike (Gurmukhi routes through Devanagari first).
 * Only `romanized` and `devanagari` preferences are handled. Best-effort,
 * no ML dependency. Only line.text / word.text are converted.
 */
object Translit {
    // Unicode block → sanscript scheme name.
    private val BLOCKS = listOf(
        Triple("devanagari", 0x0900, 0x097F),
        Triple("bengali", 0x0980, 0x09FF),
        Triple("gurmukhi", 0x0A00, 0x0A7F),
        Triple("gujarati", 0x0A80, 0x0AFF),
        Triple("oriya", 0x0B00, 0x0B7F),
        Triple("tamil", 0x0B80, 0x0BFF),
        Triple("telugu", 0x0C00, 0x0C7F),
        Triple("kannada", 0x0C80, 0x0CFF),
        Triple("malayalam", 0x0D00, 0x0D7F),
    )

    val INDIC_SCRIPTS: Set<String> = BLOCKS.map { it.first }.toSet()

    // Ordered ITRANS replacements, applied in sequence before unit splitting.
    private val ITRANS_FIXES = listOf(
        "RRi" to "ri", "R^i" to "ri",
        "LLi" to "li", "L^i" to "li",
        "j~n" to "gy", "GY" to "gy",
        "kSh" to "ksh", "x" to "ksh",
        "~N" to "n", "N^" to "n",
        ".N" to "n", ".n" to "n",
        ".Dh" to "rh", ".D" to "r",
        ".h" to "", ".a" to "",
        "Ch" to "chh", "Sh" to "sh",
        "shh" to "sh", "Th" to "th",
        "Dh" to "dh", "K" to "kh",
        "G" to "g", "L" to "l",
        "T" to "t", "D" to "d",
        "N" to "n", "H" to "h",
        "q" to "q", "z" to "z",
        "f" to "f",
    )

    /**
     * Longest match first: "chh" must precede "ch" so units() never splits it into "ch" + "h".
     */
    private val CONS_DIGRAPHS = listOf("chh", "kh", "gh", "ch", "jh", "th", "dh", "ph", "bh", "sh")

    private val VOWELS = setOf("a", "A", "i", "I", "u", "U", "e", "E", "o", "O", "ai", "au")

    /**
     * A dot joins a token only when a letter follows, so sentence punctuation stays outside
     * casualWord.
     */
    private val TOKEN_RE = Regex("(?:[A-Za-z~^]|\\.(?=[A-Za-z]))+")

    private val NASAL_END = Regex("([UI])M$")

    private val NON_LATIN = Regex("[^A-Za-z]+")

    fun canTransliterate(script: String?): Boolean =
        script != null && script in INDIC_SCRIPTS && Sanscript.supported(script)

    /** Dominant script of the text by Unicode-block majority. */
    fun detectScript(text: String): String? {
        // Code points below 0x250 are lumped together as "latin". Digits, spaces and marks are
        // skipped by the letter check. On a tie, the insertion-ordered map makes the script seen
        // first win.
        val counts = mutableMapOf<String, Int>()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (!Character.isLetter(cp)) continue
            if (cp < 0x250) {
                counts["latin"] = (counts["latin"] ?: 0) + 1
                continue
            }
            val block = BLOCKS.firstOrNull { cp in it.second..it.third }?.first ?: "other"
            counts[block] = (counts[block] ?: 0) + 1
        }
        // "latin" and "other" are not in INDIC_SCRIPTS, so callers treat them as untransliterable.
        if (counts.isEmpty()) return null
        return counts.maxByOrNull { it.value }!!.key
    }

    // --- schwa deletion ---

    private fun units(w: String): List<String> {
        val out = mutableListOf<String>()
        var j = 0
        while (j < w.length) {
            val d = CONS_DIGRAPHS.firstOrNull { w.startsWith(it, j) }
            if (d != null) {
                out.add(d)
                j += d.length
            } else if (w.startsWith("ai", j) || w.startsWith("au", j)) {
                out.add(w.substring(j, j + 2))
                j += 2
            } else {
                out.add(w.substring(j, j + 1))
                j += 1
            }
        }
        return out
    }

    /**
     * Units are scanned right to left, and nxt() skips units already dropped. Example: "dhadakana"
     * is dh,a,d,a,k,a,n,a. The final a goes. The a after k stays, because nothing kept follows n.
     * The a after d sits in V C _ C V and goes. Result: "dhadkan".
     */
    private fun dropSchwa(uni: List<String>): List<String> {
        val n = uni.size
        val keep = BooleanArray(n) { true }

        fun isV(k: Int) = k in 0 until n && keep[k] && uni[k] in VOWELS
        fun isC(k: Int) = k in 0 until n && keep[k] && uni[k] !in VOWELS
        fun nxt(k: Int): Int {
            var p = k + 1
            while (p < n && !keep[p]) p++
            return p
        }

        // Counted before any drop, so a one-vowel word such as "na" keeps its final a.
        val vowelCount = uni.count { it in VOWELS }
        for (i in n - 1 downTo 0) {
            if (uni[i] != "a") continue
            if (i == n - 1) {
                // word-final: drop after a consonant, but only if the word has ≥2 vowels
                if (isC(i - 1) && vowelCount > 1) keep[i] = false
                continue
            }
            val j = nxt(i)
            val k = nxt(j)
            if (isV(i - 2) && isC(i - 1) && isC(j) && isV(k)) keep[i] = false
        }
        return uni.filterIndexed { idx, _ -> keep[idx] }
    }

    private fun casualWord(w0: String): String {
        var w = w0
        for ((a, b) in ITRANS_FIXES) w = w.replace(a, b)
        // "UM"/"IM" at the end lose the M; every other M becomes n.
        w = w.replace(NASAL_END, "$1").replace("M", "n")   // long-vowel nasal end drops the M
        w = dropSchwa(units(w)).joinToString("")
        if (w.startsWith("A")) w = "aa" + w.substring(1)           // word-initial long a
        w = w.replace("A", "a").replace("I", "i").replace("U", "u")
        w = w.replace("E", "e").replace("O", "o")
        return w
    }

    fun romanize(text: String, script: String? = null): String {
        var resolved = script ?: detectScript(text)
        if (!canTransliterate(resolved)) return text
        var s = text
        if (resolved == "gurmukhi") {
            s = toDevanagari(s, "gurmukhi")
            resolved = "devanagari"
        }
        // Sanscript emits ITRANS (per-char Latin); post-process casualWord per token. Latin letters
        // already in the text are left out of both, so English words stay as written.
        val from = resolved!!
        val out = NON_LATIN.replace(s) { r ->
            TOKEN_RE.replace(Sanscript.transliterate(r.value, from, "itrans")) { m -> casualWord(m.value) }
        }
        return out.replaceFirstChar { it.uppercase() }
    }

    /** Convert Indic text to Devanagari. */
    fun toDevanagari(text: String, script: String? = null): String {
        val resolved = script ?: detectScript(text) ?: return text
        if (!canTransliterate(resolved) || resolved == "devanagari") return text
        var out = Sanscript.transliterate(text, resolved, "devanagari")
        if (resolved == "gurmukhi") {
            // Swap the Gurmukhi nukta for the Devanagari one, then fold nukta sa and la into their
            // single Devanagari letters.
            out = out.replace("\u0A3C", "\u093C")
                .replace("\u0938\u093C", "\u0936")
                .replace("\u0932\u093C", "\u0933")
        }
        return out
    }

    /**
     * Convert a whole song to the preferred display script: romanized
     * or devanagari. Returns null when it can't or isn't needed; timing
     * fields of lines and words are kept as they are.
     */
    fun convert(l: Lyrics, target: ScriptPref): Lyrics? {
        // The script is detected once for the whole song and passed to every line and word, so
        // per-line detection never runs.
        val script = detectScript(l.plainText())
        if (!canTransliterate(script)) return null
        val fn: (String) -> String = when (target) {
            ScriptPref.ROMANIZED -> { t -> romanize(t, script) }
            ScriptPref.DEVANAGARI -> {
                if (script == "devanagari") return null
                { t -> toDevanagari(t, script) }
            }
            else -> return null
        }
        return try {
            l.copy(
                lines = l.lines.map { line ->
                    line.copy(text = fn(line.text), words = line.words.map { it.copy(text = fn(it.text)) })
                },
                source = l.source + "+" + target.key,
            )
        } catch (e: Exception) {
            null
        }
    }
}
