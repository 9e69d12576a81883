package com.nornetec.lyricoverlay.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Hears a song change in the audio itself. Each feed adds the audio new since the last one as a
 * slice (its spectrum and loudness); the profile is the slices older than [HOLD] s. A change is
 * "strong" when most of the last [RECENT] s of energy lies outside the profile's frequency span,
 * "weak" when only the loudness moved by more than [LOUD] times.
 */
class ChangeDetector(private val sampleRate: Int) {
    /** Seconds of audio each [feed] should get. */
    val window = 1.0
    var strength = "weak"
        private set

    private class Slice(val t0: Double, val t1: Double, val spec: DoubleArray, val energy: Double)
    private val slices = ArrayDeque<Slice>()
    /** The profile dropped at the last change, put back if it was the same song after all. */
    private var before: List<Slice> = emptyList()
    private var last = Double.NEGATIVE_INFINITY

    /** Returns the time of a change heard in [samples] (newest at [newestTime]), or null. */
    @Synchronized
    fun feed(samples: ShortArray, newestTime: Double): Double? {
        val n = minOf(samples.size, ((newestTime - last) * sampleRate).toInt())
        if (n < N / 2 || samples.size < N) return null
        last = newestTime
        val part = samples.copyOfRange(minOf(samples.size - n, samples.size - N), samples.size)
        val energy = part.sumOf { it.toDouble() * it } / part.size / (32768.0 * 32768.0)
        if (energy < SILENT) return null
        slices.addLast(Slice(newestTime - n.toDouble() / sampleRate, newestTime, spectrum(part), energy))
        slices.removeAll { it.t0 < newestTime - KEEP }
        val profile = slices.filter { it.t1 <= newestTime - HOLD }
        val recent = slices.filter { it.t0 >= newestTime - RECENT }
        if (profile.sumOf { it.t1 - it.t0 } < WARM || recent.sumOf { it.t1 - it.t0 } < RECENT - 0.5) return null

        // The profile's span: the bins holding its 1st to 99th percentile of energy.
        val p = DoubleArray(N / 2).also { a -> profile.forEach { s -> for (i in a.indices) a[i] += s.spec[i] } }
        val tot = p.sum(); var acc = 0.0; var lo = -1; var hi = 0
        for (i in p.indices) { acc += p[i]; if (lo < 0 && acc >= 0.01 * tot) lo = i; if (acc < 0.99 * tot) hi = i + 1 }
        fun outside(sp: DoubleArray) = sp.indices.sumOf { if (it < lo - MARGIN || it > hi + MARGIN) sp[it] else 0.0 } / sp.sum()
        val spectral = outside(DoubleArray(N / 2) { i -> recent.sumOf { it.spec[i] } }) > 0.85
        val loud = recent.map { it.energy }.average() / profile.map { it.energy }.average()
        if (!spectral && loud in 1 / LOUD..LOUD) return null
        strength = if (spectral) "strong" else "weak"
        // A spectral change starts at the oldest slice of the run that lies outside the span.
        var ts = newestTime - RECENT
        if (spectral) for (s in slices.reversed()) { if (s.t1 <= newestTime - HOLD || outside(s.spec) < 0.9) break; ts = s.t0 }
        before = slices.filter { it.t0 < ts }
        slices.removeAll { it.t0 < ts }
        return ts
    }

    /** After each identification: a change that was the same song gets its profile back. */
    @Synchronized
    fun feedback(newSong: Boolean) {
        if (!newSong) slices.addAll(0, before)
        before = emptyList()
    }

    /** Power spectrum summed over the [N]-sample frames of [x], newest first. */
    private fun spectrum(x: ShortArray): DoubleArray {
        val out = DoubleArray(N / 2); val re = DoubleArray(N); val im = DoubleArray(N)
        var off = x.size - N
        while (off >= 0) {
            for (i in 0 until N) { re[i] = x[off + i] * HANN[i]; im[i] = 0.0 }
            fft(re, im)
            for (i in out.indices) out[i] += re[i] * re[i] + im[i] * im[i]
            off -= N
        }
        return out
    }

    private fun fft(re: DoubleArray, im: DoubleArray) {
        var j = 0
        for (i in 1 until N) {
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= N) {
            val h = len / 2
            for (i in 0 until N step len) for (k in 0 until h) {
                val wr = COS[k * (N / len)]; val wi = -SIN[k * (N / len)]
                val a = i + k; val b = a + h
                val vr = re[b] * wr - im[b] * wi; val vi = re[b] * wi + im[b] * wr
                re[b] = re[a] - vr; im[b] = im[a] - vi; re[a] += vr; im[a] += vi
            }
            len *= 2
        }
    }

    companion object {
        private const val N = 512
        private val HANN = DoubleArray(N) { 0.5 - 0.5 * cos(2 * PI * it / N) }
        private val COS = DoubleArray(N / 2) { cos(2 * PI * it / N) }
        private val SIN = DoubleArray(N / 2) { sin(2 * PI * it / N) }
        private const val RECENT = 2.0
        private const val HOLD = 3.0
        private const val WARM = 8.0
        private const val KEEP = 30.0
        private const val MARGIN = 4
        private const val LOUD = 8.0
        /** Mean square below which a slice counts as silence (RMS 0.0025). */
        private const val SILENT = 0.0025 * 0.0025
    }
}
