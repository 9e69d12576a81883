/*
 * Settings screen that shows the preferences XML and pushes each change to OverlayService, but
 * only while the service is running. It listens only between onResume and onPause. A change to the
 * lyrics script sends the new value to the service. A change to the position mode resets the saved
 * drag coordinates. Every other change asks the service to refresh.
 */
package com.nornetec.lyricoverlay

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, Frag()).commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Registered only while resumed, so preference changes made while this screen is paused are
     * not forwarded.
     */
    override fun onResume() { super.onResume(); Prefs.raw().registerOnSharedPreferenceChangeListener(this) }
    override fun onPause() { Prefs.raw().unregisterOnSharedPreferenceChangeListener(this); super.onPause() }

    // Live-apply changes while the overlay is running.
    //  - lyrics script  → send the new script to the service
    //  - anything else  → refresh the overlay
    //  - position mode  → also reset the saved drag spot
    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) {
        // When the service is off, changes are only stored and take effect the next time it
        // starts.
        if (!OverlayService.running) return
        when (key) {
            "lyrics_script" -> OverlayService.start(this, "script") { putExtra("script", Prefs.lyricsScript) }
            "position" -> { Prefs.posX = -1; Prefs.posY = -1; OverlayService.start(this, "refresh") }
            else -> OverlayService.start(this, "refresh")
        }
    }

    class Frag : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The keys in this XML must match the strings Prefs reads, or edits here will not
            // reach the overlay.
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
