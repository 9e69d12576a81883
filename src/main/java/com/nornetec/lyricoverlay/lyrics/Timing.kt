/*
 * Labels how lyric times were obtained, with string keys for lookup.
 */
package com.nornetec.lyricoverlay.lyrics

enum class Timing(val key: String) {
    WORD("word"), LINE("line"), ESTIMATED("estimated"), NONE("none");

    companion object {
        /**
         * Unknown or null keys give NONE.
         */
        fun fromKey(k: String?): Timing = values().firstOrNull { it.key == k } ?: NONE
    }
}
