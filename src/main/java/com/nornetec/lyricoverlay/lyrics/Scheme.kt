/*
 * Holds one scheme: grouped key-to-text tables plus alternate spellings per text.
 */
package com.nornetec.lyricoverlay.lyrics

class Scheme(
    val name: String,
    val isRoman: Boolean,
    val groups: LinkedHashMap<String, LinkedHashMap<String, String>>,
    val alternates: LinkedHashMap<String, List<String>>
)
