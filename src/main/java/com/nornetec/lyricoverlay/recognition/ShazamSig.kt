package com.nornetec.lyricoverlay.recognition

/** A Shazam signature as a data URI, with the length of audio it covers. */
data class ShazamSig(val uri: String, val sampleMs: Int, val numberSamples: Int)
