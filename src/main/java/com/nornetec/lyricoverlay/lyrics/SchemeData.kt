package com.nornetec.lyricoverlay.lyrics

import java.util.LinkedHashMap

/**
 * Transliteration schemes for [Sanscript]. Every key is the Devanagari text of the entry. The
 * Indic blocks share Devanagari's layout, so a script's letter sits at the key's offset from its
 * own block start; offsets a block leaves unassigned are left out. "itrans" holds the roman values.
 */
object SchemeData {
    /** Group, first offset in the block, ITRANS values of consecutive offsets. */
    private val ROWS = listOf(
        Triple("vowels", 0x05, "a A i I u U RRi LLi E e e ai O o o au"),
        Triple("vowels", 0x60, "RRI LLI"),
        Triple("vowel_marks", 0x3E, "A i I u U RRi RRI E e e ai O o o au"),
        Triple("vowel_marks", 0x62, "LLi LLI"),
        Triple("yogavaahas", 0x01, ".N M H"),
        Triple("virama", 0x4D, ""),
        Triple("consonants", 0x15, "k kh g gh ~N ch Ch j jh ~n T Th D Dh N t th d dh n n p ph b bh m y r R l L zh v sh Sh s h"),
        Triple("symbols", 0x3D, ".a"),
        Triple("symbols", 0x50, "OM"),
        Triple("symbols", 0x64, "| || 0 1 2 3 4 5 6 7 8 9"),
        Triple("accents", 0x51, "\\' \\_"),
    )

    /** Consonant + nukta (0x3C): base offset and ITRANS; the precomposed letters sit at 0x58 on. */
    private val NUKTA = listOf(0x15 to "q", 0x16 to "K", 0x17 to "G", 0x1C to "z", 0x21 to ".D", 0x22 to ".Dh", 0x2B to "f", 0x2F to "y")

    private fun dev(offset: Int) = (0x900 + offset).toChar().toString()

    /** (group, key, itrans) in scheme order; zwj and skip are the same in every Indic script. */
    private val ENTRIES = ROWS.flatMap { (g, start, values) ->
        values.split(" ").mapIndexed { i, v -> Triple(g, dev(start + i), v) }
    } + NUKTA.map { (o, v) -> Triple("consonants", dev(o) + dev(0x3C), v) } +
        listOf(Triple("zwj", "\u200D", ""), Triple("skip", "\u200C", ""))

    private fun scheme(name: String, roman: Boolean, value: (String, String) -> String?): Scheme {
        val groups = LinkedHashMap<String, LinkedHashMap<String, String>>()
        for ((g, key, itrans) in ENTRIES) {
            groups.getOrPut(g) { LinkedHashMap() }[key] = value(key, itrans) ?: continue
        }
        return Scheme(name, roman, groups, LinkedHashMap())
    }

    /** The script whose block starts at [base]: keys shifted into it, or left out when unassigned. */
    private fun indic(name: String, base: Int): Scheme {
        fun shift(cp: Int) = if (cp in 0x900..0x97F) cp - 0x900 + base else cp
        val s = scheme(name, false) { key, _ ->
            if (key.all { Character.isDefined(shift(it.code)) }) key.map { shift(it.code).toChar() }.joinToString("") else null
        }
        // Only the blocks before Tamil use 0x58..0x5F for precomposed nukta letters.
        val cons = s.groups["consonants"]!!
        NUKTA.forEachIndexed { i, (o, _) ->
            val decomposed = cons[dev(o) + dev(0x3C)]
            if (base < 0x0B80 && decomposed != null && Character.isDefined(base + 0x58 + i)) {
                s.alternates[decomposed] = listOf((base + 0x58 + i).toChar().toString())
            }
        }
        // Gurmukhi writes the nasal as tippi as well as bindi.
        if (name == "gurmukhi") s.alternates["\u0A02"] = listOf("\u0A70")
        return s
    }

    val ALL: Map<String, Scheme> = listOf(
        "devanagari" to 0x0900, "bengali" to 0x0980, "gurmukhi" to 0x0A00, "gujarati" to 0x0A80,
        "oriya" to 0x0B00, "tamil" to 0x0B80, "telugu" to 0x0C00, "kannada" to 0x0C80, "malayalam" to 0x0D00,
    ).associate { (n, base) -> n to indic(n, base) } + ("itrans" to scheme("itrans", true) { _, v -> v })
}
