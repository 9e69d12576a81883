package com.nornetec.lyricoverlay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

/** Launcher screen: permissions, start/stop, listening controls, manual track and the current lyrics. */
class MainActivity : AppCompatActivity() {
    private val modes = listOf("auto", "mic", "capture", "off")
    private val handler = Handler(Looper.getMainLooper())
    /** Refreshes the texts twice a second while visible. */
    private val tick = object : Runnable { override fun run() { show(); handler.postDelayed(this, 500) } }
    /** The service turns the granted consent into the MediaProjection. */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) OverlayService.start(this, "projection") { putExtra("code", r.resultCode); putExtra("data", r.data) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pkg = Uri.parse("package:$packageName")
        click(R.id.perm_notif) { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        click(R.id.perm_overlay) { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)) }
        click(R.id.perm_battery) { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)) }
        click(R.id.perm_mic) { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }
        click(R.id.start) { OverlayService.start(this, if (OverlayService.running) "stop" else "show") }
        click(R.id.identify) { OverlayService.start(this, "identify") }
        click(R.id.listen_mode) {
            // Saved here too, so a stopped overlay's next engine starts in it.
            val m = modes[(modes.indexOf(Prefs.listenMode) + 1) % modes.size]
            Prefs.listenMode = m
            if (OverlayService.running) OverlayService.start(this, "listen") { putExtra("mode", m) }
        }
        click(R.id.capture) { consent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()) }
        click(R.id.manual_go) {
            val spec = findViewById<EditText>(R.id.manual).text.toString()
            OverlayService.start(this, "manual") { putExtra("spec", spec) }
        }
        click(R.id.settings) { startActivity(Intent(this, SettingsActivity::class.java)) }
    }

    /** Permissions change only while the user is in the system's screens, so they are read on return. */
    override fun onResume() { super.onResume(); permissions(); tick.run() }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }

    private fun click(id: Int, f: () -> Unit) = findViewById<TextView>(id).setOnClickListener { f() }
    private fun text(id: Int, s: String) { findViewById<TextView>(id).text = s }
    private fun mark(ok: Boolean) = if (ok) " ✓" else " ✗"

    private fun permissions() {
        text(R.id.perm_notif, "Notification access" + mark(packageName in NotificationManagerCompat.getEnabledListenerPackages(this)))
        text(R.id.perm_overlay, "Draw over apps" + mark(Settings.canDrawOverlays(this)))
        text(R.id.perm_battery, "No battery optimisation" +
            mark(getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)))
        text(R.id.perm_mic, "Microphone" + mark(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))
    }

    private fun show() {
        val st = OverlayService.engine?.state?.value
        text(R.id.status, if (st == null) "Overlay off" else st.status +
            (if (st.title.isEmpty()) "" else "\n" + st.title + (if (st.artist.isEmpty()) "" else " - " + st.artist)))
        text(R.id.start, if (st == null) "Start overlay" else "Stop overlay")
        text(R.id.listen_mode, "Listen: " + Prefs.listenMode)
        text(R.id.lyrics, st?.lyrics?.plainText() ?: "")
    }
}
