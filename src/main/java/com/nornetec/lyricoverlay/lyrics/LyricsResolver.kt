package com.nornetec.lyricoverlay.lyrics

import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException

/**
 * Races every provider in parallel and returns the best candidate.
 *
 * The current best candidate is emitted as soon as it changes. The race settles
 * on a word-timed hit, on a top-tier provider hit, once no top-tier provider is
 * still running, or after a short grace window ([GRACE_MS]) following the first
 * usable synced hit. The whole race is capped at [WAVE_TIMEOUT_MS].
 *
 * Script handling: a candidate that already matches the wanted script is
 * preferred. A candidate in another script that can be transliterated into the
 * wanted one ranks below it and is converted when it is emitted.
 */
class LyricsResolver(
    val providers: List<LyricsProvider>,
    val preferWord: Boolean = true,
    @Volatile var script: ScriptPref = ScriptPref.ROMANIZED,
    val cache: LyricsCache? = null,
) {
    /** Candidate already matches the user's wanted script (no conversion needed). */
    fun scriptOk(l: Lyrics): Boolean {
        if (script == ScriptPref.ANY) return true
        val txt = l.plainText()
        val lat = latinRatio(txt)
        return when (script) {
            ScriptPref.ROMANIZED -> lat >= 0.7
            // Devanagari needs both a mostly non-Latin ratio and a devanagari detection. Other
            // non-Latin scripts do not match.
            ScriptPref.DEVANAGARI -> lat < 0.7 && Translit.detectScript(txt) == "devanagari"
            else -> lat < 0.7                           // any non-Latin script
        }
    }

    /** Candidate needs a transliteration we can actually perform. */
    fun convertible(l: Lyrics): Boolean =
        (script == ScriptPref.ROMANIZED || script == ScriptPref.DEVANAGARI) &&
            !scriptOk(l) && Translit.canTransliterate(Translit.detectScript(l.plainText()))

    fun usableScript(l: Lyrics) = scriptOk(l) || convertible(l)

    /** Apply transliteration at emission time. */
    fun finish(l: Lyrics?): Lyrics? {
        if (l == null) return null
        return if (convertible(l)) Translit.convert(l, script) ?: l else l
    }

    /**
     * Resolve lyrics, delivering intermediate → final results via [onPartial].
     * Blocks the calling thread.
     */
    @Throws(InterruptedException::class, JSONException::class)
    fun resolve(q0: Query, onPartial: ((Lyrics) -> Unit)? = null): Lyrics? {
        val started = System.nanoTime()
        // A cached answer is returned right away only when it's synced and
        // usable, otherwise we re-resolve fresh.
        val cached = cache?.get(q0.title, q0.artist)
        // A cached hit skips the race only when it would already settle it. finish() still
        // converts its script.
        if (cached != null && cached.synced && usableScript(cached)) return finish(cached)

        // Wrap the callback so partial results are transliterated exactly like the final one.
        val cb: ((Lyrics) -> Unit)? = onPartial?.let { a -> { l: Lyrics -> finish(l)?.let(a) } }
        val candidates = mutableListOf<Lyrics>()
        // Added first, so on an exact score tie pick() keeps the cached entry.
        if (cached != null) candidates.add(cached)   // a weaker cache hit still competes
        var final = runAll(q0, candidates, cb)
        if (final != null) {
            // Carry the known track duration over when the result has none
            val dur = q0.duration
            // Only fill in a duration the query knows. Zero counts as unknown on both sides.
            if (dur != null && dur != 0.0 && (final.duration == null || final.duration == 0.0))
                final = final.copy(duration = dur)
            Log.i("lyrics", "chose ${final.source} (${final.timing} timing, ${final.lines.size} lines) " +
                "from ${candidates.size} candidates in ${(System.nanoTime() - started) / 1_000_000} ms")
            // The cache stores the untransliterated result, so a later read with a different
            // script setting can still convert it.
            cache?.put(final)
        } else {
            Log.w("lyrics", "nothing found for ${q0.artist} - ${q0.title}")
        }
        return finish(final)
    }

    /** A result worth settling on (vs. one we should keep racing). */
    private fun goodEnough(l: Lyrics?): Boolean =
        l != null && l.synced && usableScript(l)

    @Throws(InterruptedException::class)
    private fun runAll(q0: Query, candidates: MutableList<Lyrics>,
                       cb: ((Lyrics) -> Unit)?): Lyrics? {
        var q = q0
        val cs = ExecutorCompletionService<Pair<String, List<Lyrics>>>(pool)
        val futures = HashMap<Future<Pair<String, List<Lyrics>>>, String>()
        for (p in providers)
            futures[cs.submit {
                // Provider failures become an empty list, so every task counts down pending
                // normally.
                p.name to try { p.fetch(q) } catch (e: Throwable) { emptyList() }
            }] = p.name

        // The duration lookup runs alongside the providers, and only when the query lacks a
        // duration.
        val durReq: Future<Double?>? =
            if (q.duration == null || q.duration == 0.0) pool.submit(Callable { Duration.lookup(q) }) else null
        var pending = futures.size
        val deadline = System.currentTimeMillis() + WAVE_TIMEOUT_MS
        var settledAt: Long? = null
        var emitted: Lyrics? = null
        var durChecked = false

        if (candidates.isNotEmpty() && cb != null) {
            val seed = pick(candidates)
            if (seed != null) { cb(seed); emitted = seed }   // cache seed
        }

        // Top-tier providers that haven't answered yet.
        val reliable = providers.filter { (TIER[it.name] ?: 0) >= 3 }.map { it.name }
        val outstanding = HashSet<String>(reliable)

        try {
            while (pending > 0) {
                // Wake at the end of the grace window or at the overall deadline, whichever comes
                // first.
                val wait = settledAt?.let { min(it, deadline) } ?: deadline
                // Poll for at least 50 ms even past the deadline. The deadline check below then
                // ends the loop.
                val timeout = max(50L, wait - System.currentTimeMillis())
                val done = cs.poll(timeout, TimeUnit.MILLISECONDS)
                if (done != null) {
                    pending--
                    val (pname, got) = try { done.get() } catch (_: Exception) { "" to emptyList<Lyrics>() }
                    outstanding.remove(pname)
                    if (got.isNotEmpty()) {
                        candidates.addAll(got)
                        Log.i("lyrics", "$pname -> ${got.joinToString { it.timing.key }}")
                    }
                }
                val best = pick(candidates)
                // The identity check emits only when a different object takes the lead, not on
                // every poll.
                if (best != null && best !== emitted && cb != null) { cb(best); emitted = best }

                // Once the duration lookup is in, retry lrclib with the exact duration
                // unless a good result is already there.
                if (durReq != null && durReq.isDone && !durChecked) {
                    durChecked = true
                    val d = try { durReq.get() } catch (_: Exception) { null }
                    // Retry with the exact duration only when the current leader would not settle
                    // the race.
                    if (d != null && d > 0 && !goodEnough(best)) {
                        q = q.copy(duration = d)
                        futures[cs.submit {
                            "lrclib-exact" to try { LrclibProvider().fetch(q) } catch (e: Throwable) { emptyList() }
                        }] = "lrclib-exact"
                        pending++
                    }
                }

                val now = System.currentTimeMillis()
                if (best != null && goodEnough(best)) {
                    // A "+cache" suffix is stripped so a cached result keeps its provider's tier.
                    val s = best.source.replace("+cache", "")
                    if (best.timing == Timing.WORD) break          // word timing can't be beaten
                    if ((TIER[s] ?: 0) >= 3) break                  // top-tier hit: done, no grace
                    // Once every top-tier provider has answered, lower tiers cannot outrank this
                    // hit on tier.
                    if (outstanding.isEmpty()) break                // nothing top-tier left running
                    // The first good hit starts the grace window. Later good hits keep the
                    // original end time.
                    if (settledAt == null) settledAt = now + GRACE_MS
                    else if (now >= settledAt) break                // grace elapsed
                }
                if (now >= deadline) break
            }
        } finally {
            // Cancel whatever is still running, also on errors and interrupts.
            for (f in futures.keys) if (!f.isDone) f.cancel(true)
            if (durReq != null && !durReq.isDone) durReq.cancel(true)
        }

        var best = pick(candidates)
        if (best != null && (best.duration == null || best.duration == 0.0)) {
            val d = if (durReq != null && durReq.isDone && !durReq.isCancelled)
                try { durReq.get() } catch (_: Exception) { null } else null
            if (d != null && d > 0) {
                best = best.copy(duration = d)
                // Replace the picked entry with the copy carrying the duration, so the list and
                // the result agree.
                candidates[candidates.indexOf(pick(candidates)!!)] = best
            }
        }
        return best
    }

    /**
     * Ranking key, compared element by element: synced, script match, quality rank,
     * at least 8 lines, provider tier, line count (capped at 60).
     */
    private fun score(l: Lyrics): DoubleArray {
        val n = l.nonBlank().size
        val src = l.source.replace("+cache", "")
        return doubleArrayOf(
            if (l.synced) 1.0 else 0.0,
            if (scriptOk(l)) 1.0 else if (convertible(l)) 0.5 else 0.0,
            l.qualityRank().toDouble(),
            if (n < 8) 0.0 else 1.0,
            (TIER[src] ?: 0).toDouble(),
            min(n, 60).toDouble(),
        )
    }

    /** Lexicographic comparison of two score vectors; positive when [a] outranks [b]. */
    private fun cmp(a: DoubleArray, b: DoubleArray): Int {
        // Score vectors always have the same six entries, so the indices line up.
        for (i in a.indices) { val c = a[i].compareTo(b[i]); if (c != 0) return c }
        return 0
    }

    /** Highest-ranked candidate, or null when the list is empty. */
    fun pick(cands: List<Lyrics>): Lyrics? {
        var best: Lyrics? = null
        var bestScore: DoubleArray? = null
        for (l in cands) {
            val s = score(l)
            // A strict comparison keeps the earliest candidate on a tie.
            if (bestScore == null || cmp(s, bestScore!!) > 0) { best = l; bestScore = s }
        }
        return best
    }

    companion object {
        const val WAVE_TIMEOUT_MS = 12_000L
        const val GRACE_MS = 1_500L

        // Source quality tier: higher ranks first
        val TIER = mapOf(
            "lrclib" to 3,
            "musixmatch" to 3,
            "ytmusic" to 3,
            "shazam" to 2,
            "netease" to 2,
            "kugou" to 2,
            "megalobiz" to 1,
            "lyricsify" to 1,
            "genius" to 1,
            "genius-web" to 0,
            "lyrics.ovh" to 0,
            "letras" to 0,
        )

        private val counter = AtomicInteger()
        /**
         * The pool is shared by all resolvers. Its daemon threads do not keep the process alive.
         */
        private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "lyrics-${counter.incrementAndGet()}").apply { isDaemon = true }
        }

        /** Fraction of letters that are Latin (basic, Latin-1, Extended-A/B). */
        fun latinRatio(text: String): Double {
            var letters = 0; var lat = 0
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i); i += Character.charCount(cp)
                if (Character.isLetter(cp)) {
                    letters++
                    if (cp < 0x0250) lat++   // basic + Latin-1 + Latin Extended-A/B
                }
            }
            // Text with no letters counts as fully Latin, so empty lyrics pass the romanized
            // check. Example: 5 Latin letters out of 8 gives 0.625, below the 0.7 bar.
            return if (letters == 0) 1.0 else lat.toDouble() / letters
        }
    }
}
