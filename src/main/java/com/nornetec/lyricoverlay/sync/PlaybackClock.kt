package com.nornetec.lyricoverlay.sync

import android.os.SystemClock
import android.util.Log
import kotlin.math.abs

/**
 * Dead-reckoned track position: anchored to the most recent measured position
 * and ticked forward with the monotonic clock between updates.
 *
 * Corrections under 0.12 s are ignored, corrections up to 1 s are blended in
 * at 70%, and larger jumps (seeks, track changes) switch the anchor outright.
 */
class PlaybackClock(userOffset: Double = 0.0) {

    private var position0: Double? = null
    private var t0: Double = now()
    var rate: Double = 1.0

    var paused: Boolean = false
        private set
    private var pausePos: Double? = null

    /** Manual nudge (s; +later). */
    @Volatile var userOffset: Double = userOffset

    var lastAnchorTime: Double = 0.0
        private set
    var anchorSource: String = ""
        private set

    /**
     * Requires position0 to be set.
     */
    private fun posAt(t: Double): Double = position0!! + (t - t0) * rate

    /**
     * Adopt an externally measured position. Returns the correction applied (s).
     * [tRef] is when [position] was true.
     */
    @Synchronized
    fun setAnchor(position: Double, tRef: Double, source: String = "", hard: Boolean = false): Double {
        val t = now()
        if (paused) paused = false   // fresh evidence of playback wins over a stale paused state
        val current0 = position0
        if (current0 == null || hard) {
            // The jump is reported against the old projection, and is 0 on the first anchor.
            val jump = current0?.let { position - posAt(tRef) } ?: 0.0
            position0 = position; t0 = tRef; anchorSource = source; lastAnchorTime = t
            Log.i("clock", "hard anchor %.2fs from %s (%+.2fs)".format(position, source, jump))
            return jump
        }
        // The error is measured at tRef, so delay before the update arrives is not counted as
        // drift.
        val err = position - posAt(tRef)
        if (abs(err) < 0.12) {      // sources agree within 120ms — leave the line index steady
            // Agreement still counts as a fresh anchor, even though position0 and anchorSource
            // stay as they were.
            lastAnchorTime = t
            return 0.0
        }
        if (abs(err) > 1.0) {
            position0 = position; t0 = tRef
            Log.i("clock", "re-anchored by %+.2fs from %s".format(err, source))
        } else {
            // Progressive blend: rubber band toward the measurement instead of
            // snapping the visible line backwards.
            position0 = posAt(tRef) + 0.7 * err
            t0 = tRef
        }
        anchorSource = source; lastAnchorTime = t
        return err
    }

    fun hasAnchor(): Boolean = position0 != null

    @Synchronized
    fun pause() {
        if (position0 != null && !paused) {
            pausePos = posAt(now()); paused = true
        }
    }

    @Synchronized
    fun resume() {
        if (!paused) return
        // t0 restarts at now, so time spent paused never advances the position.
        position0 = pausePos; t0 = now(); paused = false
    }

    @Synchronized
    fun reset() { position0 = null; paused = false; anchorSource = "" }

    @Synchronized
    fun position(t: Double = now()): Double? {
        val p0 = position0 ?: return null
        val raw = if (paused) pausePos ?: 0.0 else p0 + (t - t0) * rate
        return raw - userOffset   // +offset → lyrics later
    }

    @Synchronized
    fun nudge(delta: Double): Double { userOffset += delta; return userOffset }

    companion object {
        /**
         * Monotonic, and keeps counting through deep sleep.
         */
        fun now(): Double = SystemClock.elapsedRealtimeNanos() / 1e9
    }
}
