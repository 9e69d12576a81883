/*
 * Ties audio capture, media-session events and song recognition to lyric lookup and a shared
 * playback clock, and publishes everything the UI shows through one state flow. A track comes
 * either from a player's media session or from Shazam, with AudD as a fallback, recognizing a clip
 * from the ring buffer. Each such track goes through onIdentified, which anchors the clock and
 * starts a lyrics load that ends in install. A 250 ms monitor loop polls media position, retries
 * failed identification with backoff, watches for song changes and silence, and re-identifies at
 * intervals. Nothing is captured or monitored until start is called, and stop cancels every job
 * and then the scope.
 */
package com.nornetec.lyricoverlay.engine

import android.content.Context
import android.graphics.BitmapFactory
import android.media.projection.MediaProjection
import android.util.Log
import com.nornetec.lyricoverlay.CrashLog
import com.nornetec.lyricoverlay.Prefs
import com.nornetec.lyricoverlay.audio.AudioCapture
import com.nornetec.lyricoverlay.audio.ChangeDetector
import com.nornetec.lyricoverlay.audio.RingBuffer
import com.nornetec.lyricoverlay.lyrics.GeniusProvider
import com.nornetec.lyricoverlay.lyrics.KugouProvider
import com.nornetec.lyricoverlay.lyrics.Line
import com.nornetec.lyricoverlay.lyrics.LrclibProvider
import com.nornetec.lyricoverlay.lyrics.Lyrics
import com.nornetec.lyricoverlay.lyrics.LyricsCache
import com.nornetec.lyricoverlay.lyrics.LyricsOvhProvider
import com.nornetec.lyricoverlay.lyrics.LyricsProvider
import com.nornetec.lyricoverlay.lyrics.LyricsResolver
import com.nornetec.lyricoverlay.lyrics.MusixmatchProvider
import com.nornetec.lyricoverlay.lyrics.NetEaseProvider
import com.nornetec.lyricoverlay.lyrics.Query
import com.nornetec.lyricoverlay.lyrics.ScriptPref
import com.nornetec.lyricoverlay.lyrics.TimelineEstimator
import com.nornetec.lyricoverlay.lyrics.Timing
import com.nornetec.lyricoverlay.lyrics.YTMusicProvider
import com.nornetec.lyricoverlay.media.MediaWatcher
import com.nornetec.lyricoverlay.media.NowPlaying
import com.nornetec.lyricoverlay.recognition.AuddClient
import com.nornetec.lyricoverlay.recognition.ShazamClient
import com.nornetec.lyricoverlay.recognition.Titles
import com.nornetec.lyricoverlay.sync.PlaybackClock
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Instance state is written from the media callback, the monitor loop and launched jobs. Only the
 * check-and-set of current against the cover download is locked; the other fields are plain vars.
 */
class LyricsEngine(internal val ctx: Context) {

    /**
     * The clock starts from the saved user offset, and nudge writes any new offset back to Prefs.
     */
    val clock = PlaybackClock(Prefs.userOffset.toDouble())
    /**
     * Every screen field lives in this one flow, and all writes go through update, which applies a
     * copy function atomically.
     */
    val state = MutableStateFlow(ViewState())

    internal fun update(f: (ViewState) -> ViewState) { state.update(f) }

    // Source state.
    val ring = RingBuffer(16_000, 30.0)
    val capture: AudioCapture = AudioCapture(ring)
    /**
     * Read by startListening to choose internal-audio capture; stop releases it and clears it to
     * null.
     */
    @Volatile var projection: MediaProjection? = null
    private val detector = ChangeDetector(16_000)

    private val guard = CoroutineExceptionHandler { _, e ->
        if (e !is CancellationException) CrashLog.record(ctx, e, false) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + EngineExceptionHandler(this))

    /**
     * Each media callback is handled in its own coroutine on the engine scope, so onMedia runs off
     * the callback's thread.
     */
    private val media: MediaWatcher = MediaWatcher(ctx) { p -> scope.launch { onMedia(p) } }
    internal val shazam = ShazamClient("en", Prefs.shazamCountry)

    /**
     * mkdirs makes sure the cache directory exists before the cache is built on it.
     */
    private val cache = LyricsCache(File(ctx.cacheDir, "lyrics").apply { mkdirs() })
    private val resolver = LyricsResolver(
        listOf<LyricsProvider>(LrclibProvider(), YTMusicProvider(), MusixmatchProvider(), NetEaseProvider(),
            KugouProvider(), LyricsOvhProvider(), GeniusProvider()),
        Prefs.preferWord, scriptPref(Prefs.lyricsScript), cache)

    /**
     * Identity of the track now shown; its key decides whether a new result is the same song and
     * whether late lyrics or art still apply.
     */
    var current: Identification? = null
        internal set
    var lyrics: Lyrics? = null
        private set
    /**
     * Bumped by every identifyFlow run; a run whose number is no longer the latest drops its
     * result.
     */
    private val gen = AtomicInteger()

    /**
     * Time of the last clip snapshot; drives the retry backoff, the deferred-change rule and the
     * periodic re-identify.
     */
    private var lastFingerprint = 0.0
    private var lastMediaPos = 0.0
    /**
     * Change timestamp held back when a weak change is heard soon after a fingerprint, fired later
     * by monitor.
     */
    private var pendingChange: Double? = null
    private var identifyJob: Job? = null
    private var lyricsJob: Job? = null
    /**
     * Counts consecutive identification misses; the monitor's retry wait grows with it up to a
     * cap.
     */
    private var failStreak = 0
    /**
     * Set when the media watcher reports no session and cleared by the next report; after 4 s in
     * auto mode the monitor falls back to listening.
     */
    private var noSessionSince: Double? = null
    private var mediaKey = ""

    // silence handling
    private var silenceSince: Double? = null
    /**
     * Edge flag so that pause and resume fire once per silence and not on every tick.
     */
    private var wasSilent = false

    // listen mode: "auto", "mic", "capture" or "off"
    @Volatile var listenMode: String = Prefs.listenMode
    private var monitorJob: Job? = null

    /**
     * The media watcher is started first because its result picks the initial status and whether
     * to listen.
     */
    fun start() {
        val hasMedia = media.start()

        update { s -> s.copy(
            status = if (hasMedia) "Waiting for music…" else "Listening with the microphone…",
            authorized = hasMedia, listenSource = "") }
        // Listens at once in mic or capture mode, and in auto mode only when no media session is
        // reachable.
        val wantMic = listenMode == "mic" || listenMode == "capture" ||
            (listenMode == "auto" && !hasMedia)
        if (wantMic) startListening()
        monitorJob = scope.launch { monitor() }
    }

    /**
     * Child jobs are cancelled before the scope itself, and the capture and projection are
     * released so no audio source stays open.
     */
    fun stop() {
        monitorJob?.cancel()
        identifyJob?.cancel()
        lyricsJob?.cancel()
        media.stop()
        capture.stop()
        projection?.stop(); projection = null
        scope.cancel()
    }

    // ---------------- listening control ----------------

    fun startListening(): Boolean {
        // Already running counts as success, so callers can call this freely.
        if (capture.isRunning) return true
        val mode = listenMode
        // Internal audio is tried in capture mode, and in auto mode only if a projection was
        // granted; otherwise null is passed.
        val proj = when {
            mode == "capture" -> projection
            mode == "auto" && projection != null -> projection
            else -> null
        }
        // The return value is what capture.start reports; it becomes the listening flag and the
        // result of this method.
        val usedCapture = capture.start(ctx, proj)
        ring.markStale()
        update { s -> s.copy(
            listening = usedCapture,
            listenWarning = capture.warning,
            listenSource = when (capture.source) {
                AudioCapture.Source.PLAYBACK -> "internal audio"
                AudioCapture.Source.MIC -> "microphone"
                null -> ""
            }) }
        return usedCapture
    }

    fun stopListening() {
        capture.stop()
        update { s -> s.copy(listening = false, level = 0f) }
    }

    /**
     * Mic and capture restart listening so the new source takes effect, then identify at once. Any
     * other mode, auto included, listens only while there is no current media session.
     */
    fun changeListenMode(mode: String) {
        listenMode = mode; Prefs.listenMode = mode
        when (mode) {
            "off" -> stopListening()
            "mic" -> { stopListening(); startListening(); identify("user") }
            "capture" -> { stopListening(); startListening(); identify("user") }
            else -> { if (media.current == null) startListening() else stopListening() }
        }
    }

    // ---------------- triggers ----------------

    fun identify(reason: String = "user") {
        // If nothing is capturing and listening cannot be started, the user is told why and no job
        // is launched.
        if (!capture.isRunning && !startListening()) {
            update { it.copy(status = "Allow microphone access to identify by sound") }
            return
        }
        // A manual request replaces any identification already running.
        identifyJob?.cancel()
        identifyJob = scope.launch { identifyFlow(reason, null) }
    }

    /**
     * Identifies the song from the ring buffer, growing the clip on each miss. A changeTs shortens
     * the first clip and counts only audio heard since the change.
     */
    internal suspend fun identifyFlow(reason: String, changeTs: Double?) {
        val myGen = gen.incrementAndGet()
        // identifying stays true until a result, a miss, silence or a newer run settles it.
        update { it.copy(status = if (changeTs != null) "Change heard — re-syncing…" else "Listening…", identifying = true) }

        // clip grows on each miss until it passes a full clip
        var clip = if (changeTs != null) 2.5 else 4.0
        var result: Identification? = null
        try {
            // Clip sizes: without a change 4, 6, 8 and 12 s; with a change 2.5, 4, 6, 8 and 12 s;
            // the next step to 16 ends the loop.
            while (clip <= FULL_CLIP) {
                val started = PlaybackClock.now()
                // Waits in 100 ms steps until enough audio is buffered, but for at most 2 s more
                // than the clip length.
                while (true) {
                    var avail = ring.availableSeconds()
                    if (changeTs != null) avail = minOf(avail, PlaybackClock.now() - changeTs)
                    if (avail >= clip) break
                    if (PlaybackClock.now() - started > 2 + clip) break
                    delay(100)
                }
                // Silence gives up at once without counting a miss, so failStreak is not raised.
                if (capture.level() < SILENCE_RMS) {
                    update { it.copy(status = "Hearing nothing — play something", identifying = false) }
                    return
                }

                // Snapshot length is the clip, cut to what is buffered but never below 1 s: clip 4
                // with 2.3 s buffered takes 2.3 s, and with 0.4 s buffered takes 1.0 s.
                val (samples, oldest, t) = ring.snapshot(minOf(clip, maxOf(ring.availableSeconds(), 1.0)))
                lastFingerprint = PlaybackClock.now()

                // Network recognition runs on the IO dispatcher so the Default pool is not
                // blocked.
                val recognized = withContext(Dispatchers.IO) { recognizeWithShazam(samples) }
                if (recognized != null) {
                    // Adding t minus oldest to the match offset moves it up to time t, which is
                    // stored as tRef, so position and reference time agree.
                    result = Identification(
                        recognized.title, recognized.artist, recognized.album ?: "", recognized.durationSec,
                        recognized.offsetSec?.let { it + (t - oldest) }, t, "shazam",
                        "shazam:${recognized.key}", recognized.coverUrl, null, recognized.lyricsLines)
                    break
                }
                // AudD only after Shazam has missed on a full clip
                if (clip >= FULL_CLIP && Prefs.auddToken.isNotEmpty()) {
                    val r = withContext(Dispatchers.IO) { recognizeWithAudd(samples) }
                    if (r != null) {
                        result = Identification(r.title, r.artist, r.album ?: "", null,
                            r.offsetSec?.let { it + (t - oldest) }, t, "audd", "audd:${r.title}|${r.artist}")
                        break
                    }
                }
                // Steps are 1.5 s below 4 s, 2 s below 8 s and 4 s after that; see the clip sizes
                // above.
                clip += if (clip < 4.0) 1.5 else if (clip < 8.0) 2.0 else 4.0
                update { it.copy(status = "Listening a little longer…") }
            }
        } catch (e: CancellationException) { return }

        // A newer run started meanwhile owns the state, so this run's outcome is dropped.
        if (gen.get() != myGen) return
        if (result == null) {
            failStreak++
            detector.feedback(false)
            update { it.copy(
                identifying = false,
                status = if (current == null) "Couldn't identify — will listen again shortly (or tap ↻)"
                         else "Still ${current!!.title}") }
            return
        }
        failStreak = 0
        // A hard result forces the clock anchor: after a heard change, on the first song, or when
        // the key differs from the current song.
        val hard = changeTs != null || current == null || current!!.key != result.key
        onIdentified(result, hard)
    }

    // ---------------- media ----------------

    internal fun onMedia(np: NowPlaying?) {
        if (np == null) {
            if (noSessionSince == null) noSessionSince = PlaybackClock.now()
            update { it.copy(authorized = true, playing = false) }
            return
        }
        noSessionSince = null
        update { it.copy(playing = np.playing, canSeek = media.canSeek(),
                         authorized = true, activity = if (np.playing) PlaybackClock.now() else it.activity) }

        if (np.key != mediaKey) {
            mediaKey = np.key
            // Titles from video-like sources are cleaned into title and artist; the raw title is
            // kept if cleaning leaves it empty.
            val (cleanTitle, cleanArtist) =
                if (Titles.isVideoish(np.pkg, np.title)) Titles.cleanMediaTitle(np.title, np.artist)
                else np.title to np.artist
            val ident = Identification(
                title = cleanTitle.ifEmpty { np.title },
                artist = cleanArtist,
                album = np.album, durationSec = np.durationSec,
                positionSec = np.positionSec, tRef = np.tRef, source = "media",
                key = "media:${np.key}", coverUrl = null, art = np.art)
            // Auto mode: a player's notification wins, the mic steps aside
            if (listenMode == "auto" && capture.isRunning) stopListening()
            onIdentified(ident, true)
        } else {
            // anchor heartbeat
            np.positionSec?.let { clock.setAnchor(it, np.tRef, "media") }
            // late album art arrived for the same track
            if (current?.art == null && np.art != null) {
                current = current?.copy(art = np.art)
                update { it.copy(art = np.art) }
            }
        }
        // The clock follows the player's play state on every report, new track or not.
        if (np.playing) { if (clock.paused) clock.resume() } else clock.pause()
        update { it.copy(paused = clock.paused) }
    }

    /**
     * Makes ident the current track, anchors the clock, updates the screen, and starts lyrics and
     * cover loading when the song is new or has no lyrics yet.
     */
    private fun onIdentified(ident: Identification, hard: Boolean) {
        val sameSong: Boolean
        // Under the lock a cover download can't write between the check and the new song.
        synchronized(this) {
            sameSong = current?.key == ident.key
            current = ident
        }
        // The detector is told whether this result was a different song.
        detector.feedback(!sameSong)

        val pos = ident.positionSec
        // Without a position, a new song resets the clock; the same song keeps its running clock.
        if (pos != null) clock.setAnchor(pos, ident.tRef, ident.source, hard || !sameSong)
        else if (!sameSong) clock.reset()

        update { it.copy(
            title = ident.title, artist = ident.artist,
            status = if (sameSong) "Re-synced" else "Finding lyrics…",
            identifying = false,
            art = ident.art ?: (if (sameSong) it.art else null),
            paused = clock.paused, activity = PlaybackClock.now()) }

        // A re-sync of the same song with lyrics loaded skips reloading; otherwise old lyrics are
        // cleared and any earlier load is cancelled.
        if (!sameSong || lyrics == null) {
            lyrics = null
            update { it.copy(lyrics = null, lyricsStatus = "") }
            lyricsJob?.cancel()
            lyricsJob = scope.launch { loadLyrics(ident) }
            // no art yet: fetch the cover
            if (ident.art == null && ident.coverUrl != null) {
                scope.launch(Dispatchers.IO) {
                    val url = ident.coverUrl ?: return@launch
                    try {
                        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 4000; readTimeout = 8000 }
                        val bytes = conn.inputStream.use { it.readBytes() }
                        conn.disconnect()
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                        // The key check is inside the lock, so a cover that arrives after another
                        // song became current is thrown away.
                        synchronized(this@LyricsEngine) { if (current?.key == ident.key) {
                            current = current?.copy(art = bmp)
                            update { it.copy(art = bmp) }
                        } }
                    } catch (e: Exception) { Log.d(TAG, "cover fetch failed: $e") }
                }
            }
        }
    }

    /**
     * Resolves lyrics through the providers and may install early results while the search runs.
     * The final pick falls back to Shazam's plain lines and is only installed if it ranks at least
     * as high as what is shown.
     */
    private suspend fun loadLyrics(ident: Identification) {
        val q = Query(ident.title, ident.artist, ident.album, ident.durationSec)
        val fetched: Lyrics? = withContext(Dispatchers.IO) {
            try {
                resolver.resolve(q) { early ->
                    if (current?.key != ident.key) return@resolve
                    val cur = lyrics
                    if (cur == null || early.qualityRank() > cur.qualityRank()) install(early, ident)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "lyrics: $e", e)
                CrashLog.record(ctx, e, false)
                null
            }
        }
        // fall back to Shazam's own unsynced lyrics
        val shazamL = ident.shazamLyrics?.takeIf { it.isNotEmpty() }
        val chosen = fetched ?: shazamL?.let {
            Lyrics(it.map { ln -> Line(ln, null, null) }, "shazam", ident.title, ident.artist,
                   ident.durationSec, Timing.NONE)
        }
        // The song may have changed during the network work; results for an old key are dropped.
        if (current?.key != ident.key) return
        if (chosen == null) {
            update { it.copy(status = "No lyrics found for ${ident.label()}", lyrics = null, lyricsStatus = "no lyrics") }
            return
        }
        val cur = lyrics
        // An early callback may already have installed this same result; reinstalling would set
        // the anchor and status again.
        if (cur != null && cur.source == chosen.source &&
            cur.fetchedRank() == chosen.fetchedRank() && cur.lines.size == chosen.lines.size) return
        // Ties install, so the final result wins over an early one of equal rank.
        if (cur == null || chosen.fetchedRank() >= cur.fetchedRank()) install(chosen, ident)
    }

    /** Rank as fetched: installed lyrics with estimated timing rank as the plain lyrics they were made from. */
    private fun Lyrics.fetchedRank() = if (synced) qualityRank() else 0

    /**
     * Publishes lyrics and sets a starting anchor when the clock has none or only a guessed one.
     * Unsynced lyrics get estimated timing first, and a failed estimate keeps the plain lyrics.
     */
    private fun install(raw: Lyrics, ident: Identification) {
        var l = raw
        val pub: String
        // An anchor that install() guessed for the lyrics being replaced is guessed again for these.
        val guessed = !clock.hasAnchor() || clock.anchorSource == "estimate" || clock.anchorSource == "assume-start"
        if (!l.synced) {
            // unsynced lyrics → estimate timing locally
            val dur = ident.durationSec ?: l.duration
            l = try { TimelineEstimator(l, dur).estimate() } catch (e: Exception) { l }
            pub = "estimated timing · " + raw.source
            if (guessed) {
                // With estimated timing and no anchor (or a guessed one), the clock starts at the
                // first non-blank timed line, so display begins on that line.
                val first = l.lines.firstOrNull { !it.isBlank && it.start != null }?.start ?: 0.0
                clock.setAnchor(first, PlaybackClock.now(), "estimate", true)
            }
        } else {
            pub = (if (l.timing == Timing.WORD) "word-synced" else "line-synced") + " · " + l.source
            // Synced lyrics with only a guessed anchor assume playback began at 0 s when they
            // arrived.
            if (guessed) clock.setAnchor(0.0, PlaybackClock.now(), "assume-start", true)
        }
        lyrics = l
        update { it.copy(status = "Synced", lyrics = l, lyricsStatus = pub) }
        Log.i(TAG, "lyrics installed: ${l.source} (${l.timing})")
    }

    // ---------------- monitor ----------------

    private suspend fun monitor() {
        var lastAutoCheck = 0.0
        var lastMediaPoll = 0.0
        var lastChangeCheck = 0.0
        while (scope.isActive) {
            delay(250)
            try {
                val now = PlaybackClock.now()
                val ident = current

                // no media access: start listening in auto mode
                if (!media.available && now - lastAutoCheck > 5.0) {
                    lastAutoCheck = now
                    if (listenMode == "auto" && !capture.isRunning && Prefs.overlayEnabled && startListening())
                        identify("auto")
                }
                // periodic media position poll
                if (media.available && now - lastMediaPoll > 0.3) {
                    lastMediaPoll = now
                    // Re-anchors only while a media-sourced track is playing, so a recognized
                    // song's anchor is not overwritten.
                    if (ident?.source == "media" && media.isPlaying()) media.position()?.let { clock.setAnchor(it.first, it.second, "media") }
                    // auto-mode: a player started without a notification → listen
                    if (listenMode == "auto") {
                        val nss = noSessionSince
                        if (media.current == null && nss != null && now - nss > 4.0 &&
                            !capture.isRunning && Prefs.overlayEnabled && startListening()) identify("auto")
                    }
                }

                // With no capture there is no level to read, so the audio-based steps below are
                // skipped this tick.
                if (!capture.isRunning) {
                    update { it.copy(paused = clock.paused, level = 0f) }
                    continue
                }
                val level = capture.level()
                update { it.copy(paused = clock.paused, level = level.toFloat()) }

                // nothing identified yet but audio is playing → retry with backoff
                if (ident == null && level >= SILENCE_RMS &&
                    (identifyJob == null || identifyJob?.isActive != true) &&
                    !pendingManual() && (now - lastFingerprint) > min(failStreak, 5) * 6.0 + 6.0)
                    identifyJob = scope.launch { identifyFlow("auto", null) }

                // change detection (acts on non-media sources only)
                if (now - lastChangeCheck >= 0.25) {
                    lastChangeCheck = now
                    val snap = ring.snapshot(detector.window)
                    // Only a snapshot whose newest sample is under 1 s old is fed, so stale audio
                    // does not trigger a change.
                    if (snap.first.isNotEmpty() && (now - snap.third) < 1.0) {
                        val ts = detector.feed(snap.first, snap.third)
                        if (ts != null && ident != null && ident.source != "media") {
                            // A strong change, or one more than 3 s after the last fingerprint,
                            // re-identifies at once; otherwise the first such change is held in
                            // pendingChange.
                            if (detector.strength == "strong" || now - lastFingerprint > 3.0) {
                                pendingChange = null; onChange(ts)
                            } else if (pendingChange == null) pendingChange = ts
                        }
                    }
                    val pc = pendingChange
                    // deferred change once the last fingerprint is old enough
                    if (pc != null && now - lastFingerprint > 3.0 &&
                        (identifyJob == null || identifyJob?.isActive != true)) { pendingChange = null; onChange(pc) }
                }

                // Level must stay under SILENCE_RMS for more than SILENCE_SECONDS before a
                // non-media track's clock pauses; media tracks follow the player's own state
                // instead.
                if (level < SILENCE_RMS) {
                    val since = silenceSince
                    if (since == null) silenceSince = now
                    else if (now - since > SILENCE_SECONDS && !wasSilent) {
                        wasSilent = true
                        if (ident != null && ident.source != "media") {
                            clock.pause()
                            update { it.copy(status = "Paused (no audio)", paused = true) }
                        }
                    }
                } else {
                    update { it.copy(activity = now) }
                    if (wasSilent) {
                        wasSilent = false
                        if (ident != null && ident.source != "media") {
                            clock.resume()
                            update { it.copy(status = "Audio back — re-syncing", paused = false) }
                            // After silence the song may have changed, so sound returning counts
                            // as a change at this moment.
                            onChange(now)
                        }
                    }
                    silenceSince = null
                }

                // periodic re-identify for non-media sources, unless lyrics are word-synced
                if (ident != null && ident.source != "media" && !wasSilent &&
                    (identifyJob == null || identifyJob?.isActive != true) &&
                    now - lastFingerprint > Prefs.reidentifySec &&
                    !(lyrics?.let { it.timing == Timing.WORD } == true))
                    identifyJob = scope.launch { identifyFlow("watchdog", null) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { Log.w(TAG, "monitor: $e") }
        }
    }

    private fun pendingManual() = Prefs.manualTrack.isNotEmpty()

    /**
     * Any running identification is replaced, since a change makes its clip outdated.
     */
    private fun onChange(changeTs: Double) {
        if (identifyJob?.isActive == true) identifyJob?.cancel()
        identifyJob = scope.launch { identifyFlow("change", changeTs) }
    }

    // ---------------- user calibration ----------------

    fun nudge(delta: Double): Double { val off = clock.nudge(delta); Prefs.userOffset = off.toFloat(); return off }

    fun setScript(s: String) {
        Prefs.lyricsScript = s
        resolver.script = scriptPref(s)
        // Lyrics are cleared and reloaded for the current track so the new script preference
        // applies.
        current?.let { cur -> lyricsJob?.cancel(); lyrics = null; lyricsJob = scope.launch { loadLyrics(cur) } }
    }

    /**
     * Text before the first " - " becomes the title and the rest the artist: "A - B - C" gives
     * title "A" and artist "B - C". Empty text before the dash is ignored.
     */
    fun setManualTrack(spec: String) {
        val parts = spec.split(" - ", limit = 2).map { it.trim() }
        if (parts[0].isEmpty()) return
        Prefs.manualTrack = spec
        onIdentified(Identification(parts[0], parts.getOrElse(1) { "" },
            positionSec = null, key = "manual:$spec", source = "manual"), true)
    }

    fun clearManual() { Prefs.manualTrack = "" }

    fun canSeek() = current?.source == "media" && media.canSeek()
    /**
     * The anchor is forced to the target at once, without waiting for the next media poll.
     */
    fun seekTo(sec: Double) { if (canSeek()) { media.seekTo(sec); clock.setAnchor(sec, PlaybackClock.now(), "media", true) } }
    fun playPause() { if (current?.source == "media") media.playPause() }
    fun position() = clock.position()
    fun mediaPackage() = media.packageName()
    fun currentLine(): Line? {
        val pos = clock.position() ?: return null
        val l = lyrics ?: return null
        // Picks the last non-blank timed line starting at or before the clock position; with lines
        // in start order, that is the line playing now.
        return l.lines.lastOrNull { !it.isBlank && it.start != null && it.start!! <= pos }
    }

    companion object {
        const val TAG = "engine"
        const val SILENCE_RMS = 0.0025
        const val SILENCE_SECONDS = 2.5
        const val FULL_CLIP = 12.0

        /**
         * Strings not listed here map to ROMANIZED.
         */
        fun scriptPref(s: String) = when (s) {
            "native" -> ScriptPref.NATIVE
            "devanagari" -> ScriptPref.DEVANAGARI
            "any" -> ScriptPref.ANY
            else -> ScriptPref.ROMANIZED
        }
    }
}
