package com.nornetec.lyricoverlay.audio

import com.nornetec.lyricoverlay.sync.PlaybackClock

/**
 * The last [seconds] of mono PCM, written by the capture thread. Times are on
 * [PlaybackClock.now]'s timeline: the newest sample is stamped when its block arrives.
 */
class RingBuffer(private val sampleRate: Int, seconds: Double) {
    private val buf = ShortArray((sampleRate * seconds).toInt())
    private var written = 0L
    private var staleAt = 0L
    private var newestTime = PlaybackClock.now()

    @Synchronized
    fun write(src: ShortArray, n: Int) {
        for (i in 0 until n) buf[((written + i) % buf.size).toInt()] = src[i]
        written += n
        newestTime = PlaybackClock.now()
    }

    /** Seconds held that were written since the last [markStale]. */
    @Synchronized
    fun availableSeconds(): Double = minOf(written - staleAt, buf.size.toLong()) / sampleRate.toDouble()

    /** Older audio no longer counts as available (e.g. a new capture started). */
    @Synchronized
    fun markStale() { staleAt = written }

    /** The newest [seconds] of audio (less if not held), with the times of its oldest and newest sample. */
    @Synchronized
    fun snapshot(seconds: Double): Triple<ShortArray, Double, Double> {
        val n = minOf((seconds * sampleRate).toLong(), written, buf.size.toLong()).toInt()
        val out = ShortArray(n) { buf[((written - n + it) % buf.size).toInt()] }
        return Triple(out, newestTime - n.toDouble() / sampleRate, newestTime)
    }
}
