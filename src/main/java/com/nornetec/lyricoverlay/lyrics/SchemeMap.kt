/*
 * Builds lookup tables from one scheme to another. Entries that share a group name and key are
 * paired, so each source text, and each of its alternate spellings, maps to the target text. The
 * results are split into vowel marks, virama and all other groups. Consonants, vowels and accents
 * are also kept as separate subsets of that last table.
 */
package com.nornetec.lyricoverlay.lyrics

class SchemeMap(val from: Scheme, val to: Scheme) {
    val vowelMarks = LinkedHashMap<String, String>()
    var virama = LinkedHashMap<String, String>()
    val vowels = LinkedHashMap<String, String>()
    val consonants = LinkedHashMap<String, String>()
    val nonMarksViraama = LinkedHashMap<String, String>()
    var accents = LinkedHashMap<String, String>()
    val maxKeyLength: Int

    init {
        val allKeys = ArrayList<String>()
        for (g in from.groups.values) allKeys += g.values
        for (alts in from.alternates.values) allKeys += alts
        // Window size for greedy matching: the longest source text or alternate spelling. maxOf
        // throws if the scheme has no entries.
        maxKeyLength = allKeys.maxOf { it.length }
        // Groups missing from the target are skipped, and so are keys missing from the matching
        // target group.
        for ((group, groupMap) in from.groups) {
            val toGroup = to.groups[group] ?: continue
            val mapping = LinkedHashMap<String, String>()
            for ((key, fromValue) in groupMap) {
                var value = toGroup[key] ?: continue
                if (value == "" && group !in setOf("virama", "zwj", "skip")) value = fromValue // empty target keeps the source text
                mapping[fromValue] = value
                // Alternate spellings map to the same target value and overwrite any earlier entry
                // for the same text.
                from.alternates[fromValue]?.forEach { alt -> mapping[alt] = value }
            }
            when {
                group.endsWith("vowel_marks") -> vowelMarks.putAll(mapping)
                group == "virama" -> virama = mapping
                else -> {
                    nonMarksViraama.putAll(mapping)
                    when {
                        group.endsWith("consonants") -> consonants.putAll(mapping)
                        group.endsWith("vowels") -> vowels.putAll(mapping)
                        group == "accents" -> accents = mapping
                    }
                }
            }
        }
    }
}
