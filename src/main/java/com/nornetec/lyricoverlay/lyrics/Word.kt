/*
 * Holds one lyric word's text with optional start and end times.
 */
package com.nornetec.lyricoverlay.lyrics

/**
 * Both times default to null; script conversion rewrites only the text.
 */
data class Word(val text: String, val start: Double? = null, val end: Double? = null)
