/*
 * Computes 0–100 similarity scores from the longest common subsequence of two strings.
 * indelDistance turns that length into an insert/delete edit count, and ratio normalises it by the
 * combined length. tokenSetRatio splits both inputs into word sets and compares the sorted shared
 * and leftover words, then returns the best of three normalised comparisons.
 */
package com.nornetec.lyricoverlay.lyrics

import kotlin.math.max
import kotlin.math.min

/** Fuzzy string scores: ratio and token-set ratio over SPACE-joined words. */
object Fuzz {

    /**
     * Dynamic programming over two rolling rows, so it takes O(len a × len b) time but only O(len
     * b) memory.
     */
    private fun lcs(a: String, b: String): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        var prev = IntArray(b.length + 1)
        var cur = IntArray(b.length + 1)
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                cur[j] = if (a[i - 1] == b[j - 1]) prev[j - 1] + 1 else max(prev[j], cur[j - 1])
            }
            // After the swap, prev holds the finished row; cur[0] is never written and stays 0,
            // which the next row's cur[j - 1] read needs.
            val t = prev; prev = cur; cur = t
        }
        return prev[b.length]
    }

    /** Levenshtein distance under indel-only edits (insert/delete, no
     *  substitution) = len1 + len2 - 2*LCS. */
    fun indelDistance(a: String, b: String): Int = a.length + b.length - 2 * lcs(a, b)

    /**
     * Two empty strings count as identical (100).
     */
    private fun normDistance(dist: Int, lensum: Int): Double =
        if (lensum != 0) 100.0 - 100.0 * dist / lensum else 100.0

    fun ratio(a: String, b: String): Double {
        val lensum = a.length + b.length
        if (lensum == 0) return 100.0
        // Example: "abc" vs "abd" has LCS 2, so the distance is 6 − 4 = 2 and the score is 100 ×
        // (1 − 2/6) ≈ 66.67.
        return 100.0 * (1.0 - indelDistance(a, b).toDouble() / lensum)
    }

    fun tokenSetRatio(s1: String, s2: String): Double {
        val tokens1 = TextUtil.pySplit(s1).toSet()
        val tokens2 = TextUtil.pySplit(s2).toSet()
        if (tokens1.isEmpty() || tokens2.isEmpty()) return 0.0
        val intersection = tokens1.intersect(tokens2)
        val diff1 = tokens1 - tokens2
        val diff2 = tokens2 - tokens1
        // When one word set lies wholly inside the other and they share at least one word, the
        // score is an immediate 100.
        if (intersection.isNotEmpty() && (diff1.isEmpty() || diff2.isEmpty())) return 100.0
        val diff1Joined = diff1.sorted().joinToString(" ")
        val diff2Joined = diff2.sorted().joinToString(" ")
        val lsIntersection = intersection.joinToString(" ").length
        // One separator space joins the intersection to each diff when both are present.
        val sep = min(1, lsIntersection)
        val ls12 = lsIntersection + sep
        val ls1 = ls12 + diff1Joined.length
        val ls2 = ls12 + diff2Joined.length
        val dist12 = indelDistance(diff1Joined, diff2Joined)
        val diffRatio = normDistance(dist12, ls1 + ls2)
        // With no shared words, only the comparison of the leftover words counts.
        if (lsIntersection == 0) return diffRatio
        val diff1Ratio = normDistance(diff1Joined.length + sep, ls1 + lsIntersection)
        val diff2Ratio = normDistance(sep + diff2Joined.length, lsIntersection + ls2)
        // Example: "new york mets" vs "new york yankees" gives intersection length 8 and ls1 = 13,
        // ls2 = 16. diffRatio is 100 − 700/29 ≈ 75.9 and diff1Ratio is 100 − 500/21 ≈ 76.2, so the
        // result is 76.2.
        return max(diffRatio, max(diff1Ratio, diff2Ratio))
    }

}
