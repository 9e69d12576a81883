/*
 * Lists the script preferences, each with a lowercase string key.
 */
package com.nornetec.lyricoverlay.lyrics

enum class ScriptPref(val key: String) { ROMANIZED("romanized"), DEVANAGARI("devanagari"), NATIVE("native"), ANY("any") }
