/*
 * Typed read and write access to the app's default SharedPreferences, shared as one process-wide
 * object. init must run before any property or raw() is touched; until then the lateinit field is
 * unset and any access throws. Each getter reads its key and falls back to a fixed default when
 * the key is absent. Each setter writes through apply(), which updates memory at once and saves to
 * disk in the background. Some setters clamp the value first.
 */
package com.nornetec.lyricoverlay

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** Thin, typed accessors over the default SharedPreferences. */
object Prefs {
    /**
     * Set only by init; raw() and every property read or write go through this single instance.
     */
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) { sp = PreferenceManager.getDefaultSharedPreferences(ctx) }
    /**
     * Exposes the same instance so callers such as SettingsActivity can register change listeners
     * on it.
     */
    fun raw(): SharedPreferences = sp

    /**
     * Only the setter clamps, so 50 is stored as 44 and 8 as 14. A value written under the same
     * key through raw() is read back unclamped.
     */
    var fontSp: Int get() = sp.getInt("font_sp", 22); set(v) = sp.edit().putInt("font_sp", v.coerceIn(14, 44)).apply()
    var panelOpacity: Int get() = sp.getInt("panel_opacity", 88); set(v) = sp.edit().putInt("panel_opacity", v.coerceIn(10, 100)).apply()
    var ghostOpacity: Int get() = sp.getInt("ghost_opacity", 45); set(v) = sp.edit().putInt("ghost_opacity", v.coerceIn(10, 100)).apply()
    var dark: Boolean get() = sp.getBoolean("dark", true); set(v) = sp.edit().putBoolean("dark", v).apply()
    var showNext: Boolean get() = sp.getBoolean("show_next", true); set(v) = sp.edit().putBoolean("show_next", v).apply()
    var showCover: Boolean get() = sp.getBoolean("show_cover", true); set(v) = sp.edit().putBoolean("show_cover", v).apply()
    var compact: Boolean get() = sp.getBoolean("compact", false); set(v) = sp.edit().putBoolean("compact", v).apply()
    var ghost: Boolean get() = sp.getBoolean("ghost", false); set(v) = sp.edit().putBoolean("ghost", v).apply()
    var passThrough: Boolean get() = sp.getBoolean("pass_through", false); set(v) = sp.edit().putBoolean("pass_through", v).apply()
    var position: String get() = sp.getString("position", "top") ?: "top"; set(v) = sp.edit().putString("position", v).apply()
    var posX: Int get() = sp.getInt("pos_x", 0); set(v) = sp.edit().putInt("pos_x", v).apply()
    /**
     * SettingsActivity writes -1 here and to posX when the position mode changes.
     */
    var posY: Int get() = sp.getInt("pos_y", -1); set(v) = sp.edit().putInt("pos_y", v).apply()
    var widthPct: Int get() = sp.getInt("width_pct", 94); set(v) = sp.edit().putInt("width_pct", v.coerceIn(40, 100)).apply()
    var keepScreenOn: Boolean get() = sp.getBoolean("keep_screen_on", false); set(v) = sp.edit().putBoolean("keep_screen_on", v).apply()
    var autoHide: Boolean get() = sp.getBoolean("auto_hide", true); set(v) = sp.edit().putBoolean("auto_hide", v).apply()
    /**
     * Stored as a string, so a missing or non-numeric value yields 20.
     */
    val hideDelaySec: Int get() = sp.getString("hide_delay", "20")?.toIntOrNull() ?: 20

    var userOffset: Float get() = sp.getFloat("user_offset", 0f); set(v) = sp.edit().putFloat("user_offset", v).apply()

    var lyricsScript: String get() = sp.getString("lyrics_script", "romanized") ?: "romanized"
        set(v) = sp.edit().putString("lyrics_script", v).apply()
    val preferWord: Boolean get() = sp.getBoolean("prefer_word", true)
    /**
     * Parsed like hideDelaySec, so "abc" or a missing key gives 10.
     */
    val reidentifySec: Int get() = sp.getString("reidentify", "10")?.toIntOrNull() ?: 10
    val useMediaSession: Boolean get() = sp.getBoolean("use_media_session", true)

    var listenMode: String get() = sp.getString("listen_mode", "auto") ?: "auto"
        set(v) = sp.edit().putString("listen_mode", v).apply()
    /**
     * Surrounding whitespace is trimmed, and a missing key yields an empty string.
     */
    val auddToken: String get() = sp.getString("audd_token", "")?.trim().orEmpty()
    val shazamCountry: String get() = sp.getString("shazam_country", "IN") ?: "IN"
    val startOnBoot: Boolean get() = sp.getBoolean("start_on_boot", false)

    var overlayEnabled: Boolean
        get() = sp.getBoolean("overlay_enabled", false)
        set(v) = sp.edit().putBoolean("overlay_enabled", v).apply()

    // Key of a manually identified track.
    var manualTrack: String get() = sp.getString("manual_track", "") ?: ""
        set(v) = sp.edit().putString("manual_track", v).apply()
}
