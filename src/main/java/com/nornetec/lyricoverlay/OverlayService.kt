package com.nornetec.lyricoverlay

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.nornetec.lyricoverlay.engine.LyricsEngine
import com.nornetec.lyricoverlay.sync.PlaybackClock
import com.nornetec.lyricoverlay.ui.OverlayView
import com.nornetec.lyricoverlay.ui.ShareCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that owns one LyricsEngine and shows its state in a floating OverlayView
 * window. It is the view's Host and answers the commands of the main and settings screens.
 */
class OverlayService : Service(), OverlayView.Host {
    private lateinit var eng: LyricsEngine
    private lateinit var view: OverlayView
    private lateinit var wm: WindowManager
    private val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT)
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Set by a swipe up; the next command to the service shows the window again. */
    private var hidden = false
    /** When a command last showed the window: auto-hide counts idle time from here too. */
    private var shownAt = 0.0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Prefs.overlayEnabled = true
        wm = getSystemService(WindowManager::class.java)
        view = OverlayView(this).also { it.host = this; it.positionProvider = { eng.position() } }
        layout()
        wm.addView(view, lp)
        newEngine()
        // Ticks the karaoke sweep, the window height and auto-hide.
        main.launch { while (true) { tick(); delay(100) } }
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        foreground(i?.action == "projection" || eng.projection != null)
        hidden = false; shownAt = PlaybackClock.now()
        when (i?.action) {
            "refresh" -> { if (engineSettings() != built) { eng.stop(); eng.clearManual(); newEngine() }; relayout() }
            "script" -> eng.setScript(i.getStringExtra("script") ?: Prefs.lyricsScript)
            "identify" -> eng.identify()
            "listen" -> eng.changeListenMode(i.getStringExtra("mode") ?: Prefs.listenMode)
            "manual" -> eng.setManualTrack(i.getStringExtra("spec").orEmpty())
            "projection" -> {
                eng.projection = getSystemService(MediaProjectionManager::class.java)
                    .getMediaProjection(i.getIntExtra("code", 0), i.getParcelableExtra<Intent>("data")!!)
                eng.changeListenMode("capture")
            }
            "stop" -> stop()
        }
        return START_STICKY
    }

    /** The settings the engine reads only when it is made; a change to one of them makes a new engine. */
    private fun engineSettings() = listOf(Prefs.preferWord, Prefs.shazamCountry, Prefs.useMediaSession)
    private var built = emptyList<Any>()
    private var feed: Job? = null

    private fun newEngine() {
        eng = LyricsEngine(this)
        built = engineSettings()
        eng.start()
        engine = eng
        feed?.cancel()
        feed = main.launch { eng.state.collect { view.state = it } }
    }

    override fun onDestroy() {
        engine = null
        main.cancel()
        eng.stop()
        // The manual track ends with the engine that shows it, so a later engine identifies by sound again.
        eng.clearManual()
        wm.removeView(view)
        super.onDestroy()
    }

    /**
     * Media playback type; media projection is added once capture consent is handed over, since
     * getMediaProjection needs it.
     */
    private fun foreground(projection: Boolean) {
        val show = PendingIntent.getForegroundService(this, 0,
            Intent(this, OverlayService::class.java).setAction("show"), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, App.CHANNEL).setSmallIcon(R.drawable.ic_lyrics)
            .setContentTitle(getString(R.string.app_name)).setContentText("Tap to show the lyrics")
            .setContentIntent(show).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            if (projection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        else startForeground(1, n)
    }

    /** Window size, place and flags from the layout prefs. pos_y -1 means not dragged: placed by position. */
    private fun layout() {
        lp.width = resources.displayMetrics.widthPixels * Prefs.widthPct / 100
        lp.height = view.desiredHeight()
        val dragged = Prefs.posY >= 0
        lp.gravity = if (dragged) Gravity.TOP or Gravity.START else Gravity.CENTER_HORIZONTAL or when (Prefs.position) {
            "center" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.TOP
        }
        lp.x = if (dragged) Prefs.posX else 0
        lp.y = if (dragged) Prefs.posY else 0
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            (if (Prefs.passThrough) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0) or
            (if (Prefs.keepScreenOn) WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON else 0)
    }

    private fun relayout() { layout(); wm.updateViewLayout(view, lp); view.invalidate() }

    private fun tick() {
        val st = view.state
        // A playing player counts as activity: the engine stamps it only when the player reports.
        val idle = Prefs.autoHide && !st.playing && PlaybackClock.now() - maxOf(st.activity, shownAt) > Prefs.hideDelaySec
        view.visibility = if (hidden || idle) View.GONE else View.VISIBLE
        val h = view.desiredHeight()
        if (h != lp.height) { lp.height = h; wm.updateViewLayout(view, lp) }
        view.invalidate()
    }

    private fun stop() { Prefs.overlayEnabled = false; stopSelf() }

    override fun onDrag(dx: Int, dy: Int) {
        if (lp.gravity != (Gravity.TOP or Gravity.START)) {
            // The first move switches to screen coordinates, from where the window is now.
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            lp.gravity = Gravity.TOP or Gravity.START; lp.x = at[0]; lp.y = at[1]
        }
        lp.x += dx; lp.y = (lp.y + dy).coerceAtLeast(0)
        wm.updateViewLayout(view, lp)
    }
    override fun onDragEnd() { Prefs.posX = lp.x; Prefs.posY = lp.y }
    override fun onNudge(delta: Double) { eng.nudge(delta) }
    override fun onFontChange(delta: Int) { Prefs.fontSp += delta; relayout() }
    override fun onCompact() { Prefs.compact = !Prefs.compact; relayout() }
    override fun onGhost() { Prefs.ghost = !Prefs.ghost; relayout() }
    override fun onPlayPause() = eng.playPause()
    override fun onIdentify() = eng.identify()
    override fun onShare() {
        val uri = ShareCard.render(this, view.state, eng.currentLine()?.text ?: view.state.title, view.accentColor())
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    override fun onSettings() = startActivity(Intent(this, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    override fun onSeek(sec: Double) = eng.seekTo(sec)
    override fun onHide() { hidden = true; view.visibility = View.GONE }
    override fun onClose() = stop()

    companion object {
        /** The running service's engine, for the main screen; null while stopped. */
        var engine: LyricsEngine? = null
            private set
        val running: Boolean get() = engine != null

        fun start(ctx: Context, action: String, extras: Intent.() -> Unit = {}) {
            ctx.startForegroundService(Intent(ctx, OverlayService::class.java).setAction(action).apply(extras))
        }
    }
}
