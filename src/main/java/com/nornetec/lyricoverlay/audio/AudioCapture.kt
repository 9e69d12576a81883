package com.nornetec.lyricoverlay.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import kotlin.math.sqrt

/**
 * Records 16 kHz mono PCM16 into [ring] on its own thread: what other apps play when given a
 * [MediaProjection], else the microphone.
 */
class AudioCapture(private val ring: RingBuffer) {
    enum class Source { PLAYBACK, MIC }

    /** Why capture fell back to the microphone or failed; null when all went as asked. */
    @Volatile var warning: String? = null
        private set
    @Volatile var source: Source? = null
        private set
    @Volatile private var thread: Thread? = null
    val isRunning: Boolean get() = thread?.isAlive == true

    /** True when recording started. */
    fun start(ctx: Context, projection: MediaProjection?): Boolean {
        warning = null
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            warning = "Microphone permission not granted"
            return false
        }
        val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE)
        val rec = (if (projection == null) null else try {
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
            AudioRecord.Builder().setAudioPlaybackCaptureConfig(config).setBufferSizeInBytes(size)
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build()).build()
        } catch (e: Exception) {
            warning = "Internal audio capture failed, using the microphone"
            null
        })?.also { source = Source.PLAYBACK }
            ?: AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
                .also { source = Source.MIC }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); source = null
            warning = "Couldn't open the microphone"
            return false
        }
        rec.startRecording()
        val t = Thread({
            val block = ShortArray(RATE / 10)
            while (thread === Thread.currentThread()) {
                val n = rec.read(block, 0, block.size)
                if (n < 0) break
                ring.write(block, n)
            }
            rec.stop(); rec.release()
        }, "audio-capture")
        thread = t
        t.start()
        return true
    }

    /** RMS of the latest ~100 ms, 1.0 being full scale. */
    fun level(): Double {
        val s = ring.snapshot(0.1).first
        return if (s.isEmpty()) 0.0 else sqrt(s.sumOf { it.toDouble() * it } / s.size) / 32768.0
    }

    fun stop() {
        thread = null
        source = null
    }

    companion object { private const val RATE = 16_000 }
}
