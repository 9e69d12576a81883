/*
 * Turns 16 kHz mono PCM into a base64 data URI holding a binary audio fingerprint. fromPcm16k
 * picks a start offset and feeds 128-sample chunks to a Generator. For each chunk, the Generator
 * runs a windowed 2048-point FFT over the latest 2048 samples and spreads the power spectrum in
 * frequency and time. Once 46 frames exist, it also picks local spectral peaks into three
 * frequency bands. encode packs the per-band peak lists into tagged, 4-byte-padded chunks behind a
 * fixed header and then fills in a CRC32. The tables and offset arrays are shared read-only, while
 * each call gets its own Generator state.
 */
package com.nornetec.lyricoverlay.recognition

import java.io.ByteArrayOutputStream
import java.util.Arrays
import java.util.Base64
import java.util.zip.CRC32
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin

/**
 * Builds a Shazam signature (data URI) from 16 kHz PCM.
 */
object ShazamSignature {
    const val SAMPLE_RATE = 16000
    private const val N = 2048
    private const val HALF = N / 2
    private const val CHUNK = 128
    private const val MAX_TIME_SECONDS = 12.0
    private const val MAX_PEAKS = 255
    private const val DATA_URI_PREFIX = "data:audio/vnd.shazam.sig;base64,"
    private const val SAMPLE_RATE_ID_16000 = 3

    /**
     * Raised-cosine window over the 2048-sample frame: it equals 1 at the centre and is near, but
     * not exactly, 0 at both ends, because the divisor is N+1.
     */
    private val WINDOW = DoubleArray(N) { 0.5 + 0.5 * cos(Math.PI * (2 * it - (N - 1)) / (N + 1)) }
    /**
     * Bit-reversal permutation of 11-bit indices (2048 = 2^11), e.g. 1 maps to 1024 and 3 to 1536;
     * doFft writes samples through it so fft can run in place.
     */
    private val BIT_REV: IntArray = IntArray(N) { val bb = Integer.numberOfTrailingZeros(N); Integer.reverse(it) ushr (32 - bb) }
    /**
     * Twiddle factors cos(2πk/N) and, on the next line, -sin(2πk/N) for k below N/2, together
     * e^(-2πik/N) for a forward transform.
     */
    private val COS = DoubleArray(N / 2) { cos(2.0 * Math.PI * it / N) }
    private val SIN = DoubleArray(N / 2) { -sin(2.0 * Math.PI * it / N) }
    /**
     * Frequency-bin offsets around a candidate; the next array holds frame offsets from the spread
     * ring position. A candidate must exceed the spread values at all of them to be kept.
     */
    private val NEIGHBOR_OFFSETS = intArrayOf(-10, -7, -4, -3, 1, 2, 5, 8)
    private val OTHER_OFFSETS = intArrayOf(
        -53, -45, 165, 172, 179, 186,
        193, 200, 214, 221, 228, 235, 242, 249,
    )

    /**
     * Returns null when fewer than 128 samples remain after the start offset or when no peak was
     * found; otherwise returns the URI with the processed length in milliseconds and in samples.
     */
    fun fromPcm16k(samples: ShortArray): ShazamSig? {
        val n = samples.size
        val duration = n / SAMPLE_RATE.toDouble()
        var offset = 0
        // For inputs over 36 s, processing starts 6 s before the middle: 40 s of audio gives start
        // 14 s, so the offset is 224000 samples.
        if (duration > 36.0) {
            val start = (duration / 2).toInt() - 6
            offset = start * SAMPLE_RATE
        }
        if (n - offset < CHUNK) return null
        val gen = Generator()
        // Stops at the first chunk boundary where at least 12 s (192000 samples, 1500 chunks) have
        // been processed and 255 peaks collected, or when less than one chunk is left; that
        // remainder is dropped.
        while (n - offset >= CHUNK && !(gen.numberSamples / SAMPLE_RATE.toDouble() >= MAX_TIME_SECONDS && gen.totalPeaks >= MAX_PEAKS)) {
            gen.processChunk(samples, offset)
            offset += CHUNK
        }
        if (gen.totalPeaks == 0) return null
        val payload = encode(gen.numberSamples, gen.bands)
        val uri = DATA_URI_PREFIX + Base64.getEncoder().encodeToString(payload) // java.util, not android.util.Base64
        val sampleMs = (gen.numberSamples / SAMPLE_RATE.toDouble() * 1000).toInt()
        return ShazamSig(uri, sampleMs, gen.numberSamples)
    }

    // ---- encoders ----
    private fun u32(bo: ByteArrayOutputStream, v: Long) { bo.write((v and 0xFF).toInt()); bo.write(((v shr 8) and 0xFF).toInt()); bo.write(((v shr 16) and 0xFF).toInt()); bo.write(((v shr 24) and 0xFF).toInt()) }
    /**
     * Both writers emit little-endian low bytes; u32 keeps only the low 32 bits of its Long.
     */
    private fun u16(bo: ByteArrayOutputStream, v: Int) { bo.write(v and 0xFF); bo.write((v shr 8) and 0xFF) }

    private fun encode(numberSamples: Int, bands: Array<ArrayList<Peak>>): ByteArray {
        val peakOut = ByteArrayOutputStream()
        for ((band, peaks) in bands.withIndex()) {
            if (peaks.isEmpty()) continue
            val blob = ByteArrayOutputStream()
            var lastPass = 0
            for (p in peaks) {
                // Frame gaps must fit one byte: a gap of 255 or more writes 0xFF plus the absolute
                // pass as u32, then a zero delta. E.g. last 0 and pass 300 gives FF, 2C 01 00 00,
                // 00.
                if (p.fftPass - lastPass >= 255) {
                    blob.write(0xFF)
                    u32(blob, p.fftPass.toLong())
                    lastPass = p.fftPass
                }
                blob.write(p.fftPass - lastPass)
                u16(blob, p.magnitude)
                u16(blob, p.bin)
                lastPass = p.fftPass
            }
            val data = blob.toByteArray()
            // Each band chunk is a tag offset by the band index, then the unpadded data length,
            // the data and zero padding; 10 data bytes get 2 pad bytes.
            u32(peakOut, 0x60030040L + band)
            u32(peakOut, data.size.toLong())
            peakOut.write(data)
            val padding = Math.floorMod(-data.size, 4)     // pad to 4 bytes
            repeat(padding) { peakOut.write(0) }
        }
        val inner = peakOut.toByteArray()

        // The header is 14 u32 words, i.e. 56 bytes, matching the initial capacity.
        val header = ByteArrayOutputStream(56 + inner.size) // outer wrapper, one for everything
        u32(header, 0xCAFE2580L)
        u32(header, 0)                                       // crc placeholder
        u32(header, (8 + inner.size).toLong())
        u32(header, 0x94119C00L)
        u32(header, 0)
        u32(header, 0)
        u32(header, 0)
        u32(header, SAMPLE_RATE_ID_16000.toLong() shl 27)  // shift only
        u32(header, 0)
        u32(header, 0)
        // Sample count plus 0.24 s worth of samples (3840), truncated to Int.
        u32(header, (numberSamples + SAMPLE_RATE * 0.24).toInt().toLong())
        u32(header, 0x007C0000L)
        u32(header, 0x40000000L)
        u32(header, (8 + inner.size).toLong())
        header.write(inner)

        val out = header.toByteArray()
        val crc = CRC32()
        crc.update(out, 8, out.size - 8) // CRC from offset 8 to the end
        val crcVal = crc.value
        // The CRC replaces the placeholder little-endian in bytes 4–7; it is computed only after
        // every other byte is final.
        out[4] = (crcVal and 0xFF).toByte()
        out[5] = ((crcVal shr 8) and 0xFF).toByte()
        out[6] = ((crcVal shr 16) and 0xFF).toByte()
        out[7] = ((crcVal shr 24) and 0xFF).toByte()
        return out
    }

    // ---- math/FFT ----
    private fun fft(re: DoubleArray, im: DoubleArray) {
        // Iterative radix-2 butterflies on input already in bit-reversed order. A stage of size
        // len uses every (N/len)-th twiddle, so the N/2-entry tables serve all stages.
        var len = 2
        while (len <= N) {
            val half = len shr 1
            val step = N / len
            var i = 0
            while (i < N) {
                var k = 0
                for (j in i until i + half) {
                    val wr = COS[k]; val wi = SIN[k]
                    val ur = re[j + half]; val ui = im[j + half]
                    val xr = ur * wr - ui * wi
                    val xi = ur * wi + ui * wr
                    re[j + half] = re[j] - xr; im[j + half] = im[j] - xi
                    re[j] += xr; im[j] += xi
                    k += step
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * fftPass is the zero-based frame index, magnitude the scaled log power and bin the position
     * in 1/64-bin units.
     */
    private class Peak(val fftPass: Int, val magnitude: Int, val bin: Int)
    /**
     * Fixed circular buffer: position is the next slot to write, so at(position - 1) is the newest
     * entry; floorMod lets negative or oversized indices wrap.
     */
    private class Ring(val size: Int, width: Int) {
        val data = Array(size) { DoubleArray(width) }; var position = 0; var numWritten = 0
        fun append(v: DoubleArray) { data[position] = v; position = (position + 1) % size; numWritten++ }
        fun at(i: Int): DoubleArray = data[Math.floorMod(i, size)]
    }

    private class Generator {
        /**
         * numberSamples counts processed samples; samplePos is the write index into sampleRing.
         */
        var numberSamples = 0; private var samplePos = 0; var totalPeaks = 0
        val bands = arrayOf(ArrayList<Peak>(), ArrayList<Peak>(), ArrayList<Peak>(), ArrayList<Peak>())
        private val sampleRing = ShortArray(N)

        /**
         * Initial slots are one-element placeholders replaced by appended spectra; they are only
         * read after 46 appends.
         */
        private val fftOutputs = Ring(256, 1)
        private val spread = Ring(256, HALF + 1)
        // FFT buffers, shared by all frames
        private val re = DoubleArray(N); private val im = DoubleArray(N)

        /**
         * Order matters: spreading reads the spectrum doFft just appended, and recognition needs
         * 46 spread frames.
         */
        fun processChunk(src: ShortArray, offset: Int) { numberSamples += CHUNK; doFft(src, offset); doPeakSpreading(); if (spread.numWritten >= 46) doPeakRecognition() }

        private fun doFft(src: ShortArray, offset: Int) {
            // After advancing, samplePos points at the oldest of the last 2048 samples, so reading
            // from it yields time order; until 16 chunks arrive, the older part is still zeros.
            System.arraycopy(src, offset, sampleRing, samplePos, CHUNK)
            samplePos = (samplePos + CHUNK) % N
            for (i in 0 until N) {
                val x = samplePos + i
                re[BIT_REV[i]] = WINDOW[i] * sampleRing[if (x >= N) x - N else x]
            }
            Arrays.fill(im, 0.0) // re is fully overwritten; im is reused, only cleared
            fft(re, im)
            // Power of bins 0..1024 scaled by 1/131072 and floored at 1e-10, which keeps later
            // logs finite.
            val fftRes = DoubleArray(HALF + 1) { (re[it] * re[it] + im[it] * im[it]) / ((1 shl 16) * 2.0) }
                .map { maxOf(1e-10, it) }.toDoubleArray()
            fftOutputs.append(fftRes)
        }

        private fun doPeakSpreading() {
            val lastFftResults = fftOutputs.at(fftOutputs.position - 1)
            val originLastFftResults = DoubleArray(HALF + 1)
            // max over a three-bin window; the last three bins are copied as they are
            for (i in 0 until HALF - 2) {
                val mx = lastFftResults[i]; val m1 = lastFftResults[i + 1]; val m2 = lastFftResults[i + 2]
                originLastFftResults[i] = maxOf(mx, maxOf(m1, m2))
            }
            originLastFftResults[HALF - 2] = lastFftResults[HALF - 2]
            originLastFftResults[HALF - 1] = lastFftResults[HALF - 1]
            originLastFftResults[HALF] = lastFftResults[HALF]
            // Spread frames 1, 3 and 6 back are raised in place to at least the current values, so
            // stored spread frames also cover later frames.
            val forwardpass1 = spread.at(spread.position - 1)
            val forwardpass2 = spread.at(spread.position - 3)
            val forwardpass3 = spread.at(spread.position - 6)
            for ((i, curFftMax) in originLastFftResults.withIndex()) {
                var sp = curFftMax
                sp = maxOf(forwardpass1[i], sp)
                forwardpass1[i] = sp
                sp = maxOf(forwardpass2[i], sp)
                forwardpass2[i] = sp
                sp = maxOf(forwardpass3[i], sp)
                forwardpass3[i] = sp
            }
            spread.append(originLastFftResults)
        }

        private fun doPeakRecognition() {
            // Candidates come from the FFT frame 46 back and are checked against the spread frame
            // 49 back; numWritten - 46 is that frame's zero-based index.
            val fftMinus46 = fftOutputs.at(fftOutputs.position - 46)
            val spreadMinus49 = spread.at(spread.position - 49)
            val i = spread.numWritten - 46
            // Bins 10..1014 keep every neighbour offset (-10..+8) inside the 1025-entry arrays.
            for (binPos in 10 until 1015) {
                if (fftMinus46[binPos] < 1.0 / 64.0 || fftMinus46[binPos] < spreadMinus49[binPos - 1]) continue
                var maxNeighbor = 0.0
                for (off in NEIGHBOR_OFFSETS) maxNeighbor = maxOf(maxNeighbor, spreadMinus49[binPos + off])
                if (fftMinus46[binPos] <= maxNeighbor) continue
                var maxTime = maxNeighbor
                // On the 256-slot ring, positive offsets wrap to older frames, e.g. +165 reads the
                // same slot as -91.
                for (off in OTHER_OFFSETS) maxTime = maxOf(maxTime, spread.at(spread.position + off)[binPos - 1])
                if (fftMinus46[binPos] <= maxTime) continue
                val fft1 = fftMinus46[binPos]; val fft2 = fftMinus46[binPos - 1]
                val fft3 = fftMinus46[binPos + 1]
                // log magnitude of the peak and its neighbour bins
                val peakMagnitude = ln(maxOf(1.0 / 64, fft1)) * 1477.3 + 6144
                val peakMagnitudeBefore = ln(maxOf(1.0 / 64, fft2)) * 1477.3 + 6144
                val peakMagnitudeAfter = ln(maxOf(1.0 / 64, fft3)) * 1477.3 + 6144
                // Positive only when the peak's log magnitude exceeds the mean of its two
                // neighbours; otherwise the candidate is dropped.
                val peakVariation1 = 2 * peakMagnitude - peakMagnitudeBefore - peakMagnitudeAfter
                // parabolic interpolation of the peak position (in 1/64 bin)
                val peakVariation2 = binPos * 64 + (peakMagnitudeAfter - peakMagnitudeBefore) * 32 / peakVariation1
                if (peakVariation1 > 0.0) {
                    val frequencyHz = 0.1220703125 * peakVariation2 // SAMPLE_RATE / 2 / HALF / 64
                    // Band limits are exclusive, so frequencies at a limit, below 250 Hz or above
                    // 3500 Hz skip to the next bin; the fourth band list stays empty and encode
                    // writes nothing for it.
                    val band = when {
                        250.0 < frequencyHz && frequencyHz < 520.0 -> 0
                        520.0 < frequencyHz && frequencyHz < 1450.0 -> 1
                        1450.0 < frequencyHz && frequencyHz < 3500.0 -> 2
                        else -> continue
                    }
                    bands[band].add(Peak(i, peakMagnitude.toInt(), peakVariation2.toInt()))
                    totalPeaks++
                }
            }
        }
    }
}
