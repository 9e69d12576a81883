/*
 * Tracks the device's active media sessions and turns the chosen player's metadata and playback
 * state into NowPlaying snapshots for the onUpdate callback. Session-list changes and
 * per-controller callbacks both end in attach or refresh, which rebuild the snapshot and store it
 * in current. start must succeed before events arrive, and stop detaches both the session listener
 * and the controller callback. The position and transport helpers act on whichever controller
 * attach last selected.
 */
package com.nornetec.lyricoverlay.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.nornetec.lyricoverlay.Prefs
import com.nornetec.lyricoverlay.sync.PlaybackClock

/**
 * Foreground "now playing": watch all active media sessions, pick the player that is actually
 * playing, and report NowPlaying snapshots with a drift-corrected position and the player's
 * package name.
 */
class MediaWatcher(private val ctx: Context, private val onUpdate: (NowPlaying?) -> Unit) {

    private val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    private val handler = Handler(Looper.getMainLooper())

    private var controllers: List<MediaController> = emptyList()
    private var controller: MediaController? = null
    /**
     * Mirrors the last value passed to onUpdate, or null when no usable session or title exists.
     */
    var current: NowPlaying? = null; private set
    var available = false; private set

    /**
     * A null session list is treated as empty, so the controller is dropped and a null snapshot is
     * reported.
     */
    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { cs ->
        attach(cs ?: emptyList())
    }

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = refresh()
        override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
        // The rescan is posted to the main-thread handler so it runs after this callback returns,
        // not inside it.
        override fun onSessionDestroyed() { handler.post { rescan() } }
    }

    /**
     * Returns false when the preference is off or a SecurityException is thrown, which is logged
     * as missing notification access. The listener is registered before the first attach so later
     * session changes are caught.
     */
    fun start(): Boolean {
        if (!Prefs.useMediaSession) return false
        return try {
            val cmp = MediaListener.component(ctx)
            msm.addOnActiveSessionsChangedListener(sessionsListener, cmp, handler)
            attach(msm.getActiveSessions(cmp))
            available = true
            true
        } catch (e: SecurityException) {
            Log.w("media", "no notification access: $e")
            available = false
            false
        }
    }

    fun stop() {
        // Removal errors are ignored, so stop can run even if start failed or never ran.
        try { msm.removeOnActiveSessionsChangedListener(sessionsListener) } catch (_: Exception) {}
        controller?.unregisterCallback(callback)
        controller = null
    }

    fun rescan() {
        try { attach(msm.getActiveSessions(MediaListener.component(ctx))) } catch (_: Exception) {}
    }

    private fun attach(cs: List<MediaController>) {
        controllers = cs
        // A playing session wins; otherwise the first session with a title is used, so a paused
        // player can still be shown.
        val playingNow = cs.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
        val chosen = playingNow ?: cs.firstOrNull { it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) != null }
        // Callbacks move only when the session token changes, so repeated updates for the same
        // player don't register twice.
        if (chosen?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(callback)
            controller = chosen
            chosen?.registerCallback(callback, handler)
            Log.i("media", "session -> ${chosen?.packageName}")
        }
        refresh()
    }

    private fun refresh() {
        val c = controller
        val md = c?.metadata
        val st = c?.playbackState
        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim()
        // A blank or whitespace-only title counts as no media, giving a null snapshot.
        if (c == null || md == null || title.isNullOrEmpty()) {
            current = null
            onUpdate(null)
            return
        }
        val artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) ?: ""
        val album = md.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
        // A missing duration reads as 0 here and becomes null below.
        val durMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION)
        val duration = if (durMs > 0) durMs / 1000.0 else null

        val playing = st?.state == PlaybackState.STATE_PLAYING
        val tRef = PlaybackClock.now()
        val posSec: Double? = st?.let {
            if (it.position < 0 || it.state == PlaybackState.STATE_NONE) null
            else {
                val base = it.position / 1000.0
                if (playing) {
                    // While playing, the reported position is extrapolated by the time since the
                    // player last updated it. For example, 30000 ms sampled 2000 ms ago at speed
                    // 1.0 gives 32.0 s; when paused, the raw 30.0 s is kept.
                    val drift = (SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) / 1000.0
                    base + drift * it.playbackSpeed
                } else base
            }
        }
        val art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)

        val np = NowPlaying(title, artist.trim(), album, duration, posSec, playing, tRef, c.packageName, art)
        current = np
        onUpdate(np)
    }

    /** Position in seconds plus the PlaybackClock time it was sampled at. */
    fun position(): Pair<Double, Double>? {
        val c = controller ?: return null
        val st = c.playbackState ?: return null
        // Unlike refresh, this does not reject STATE_NONE; only a negative position gives null.
        if (st.position < 0) return null
        val playing = st.state == PlaybackState.STATE_PLAYING
        val drift = (SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) / 1000.0
        val pos = st.position / 1000.0 + if (playing) drift * st.playbackSpeed else 0.0
        return pos to PlaybackClock.now()
    }

    fun isPlaying(): Boolean = controller?.playbackState?.state == PlaybackState.STATE_PLAYING

    /** Seek in the source-position domain (seconds). */
    fun seekTo(sec: Double) {
        // Seconds become milliseconds with truncation, so 12.3456 seeks to 12345 ms.
        controller?.transportControls?.seekTo((sec * 1000).toLong())
    }

    /** Toggle play/pause on the active player. */
    fun playPause() {
        val c = controller ?: return
        val playing = isPlaying()
        if (playing) c.transportControls.pause() else c.transportControls.play()
    }

    fun next() { controller?.transportControls?.skipToNext() }
    fun previous() { controller?.transportControls?.skipToPrevious() }

    fun packageName(): String? = controller?.packageName
    fun canSeek(): Boolean {
        // With no playback state, seeking is assumed to be allowed.
        val st = controller?.playbackState ?: return true
        return (st.actions and PlaybackState.ACTION_SEEK_TO) != 0L
    }
}
