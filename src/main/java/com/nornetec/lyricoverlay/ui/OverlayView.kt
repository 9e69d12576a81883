/*
 * Draws a floating lyric widget entirely in onDraw, from a ViewState snapshot, Prefs values and a
 * position callback, and reports what the user asks for to a Host instead of acting on it. Touch
 * events go first to a pinch detector, then to a tap and fling detector, then to raw drag
 * tracking. Each frame, onDraw rebuilds btnRects and lineRects, and tap handling reads them, so
 * hit-testing always matches the last drawn frame. desiredHeight repeats onDraw's vertical layout,
 * so a spacing change in one needs the same change in the other.
 */
package com.nornetec.lyricoverlay.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.graphics.ColorUtils
import com.nornetec.lyricoverlay.Prefs
import com.nornetec.lyricoverlay.engine.ViewState
import com.nornetec.lyricoverlay.lyrics.Line
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The whole widget, drawn as one view. Glass backdrop, cover art, current and next lines,
 * synced-line karaoke, player bar and a button row (hidden by default). Drag moves the
 * window, pinch scales the type, double-tap toggles compact, a horizontal fling nudges lyric
 * offset, long-press opens settings, a swipe up hides.
 */
class OverlayView(ctx: Context) : View(ctx) {

    /**
     * Callbacks only: the view never moves its window, changes prefs or seeks by itself, but
     * passes deltas and requests to the owner.
     */
    interface Host {
        fun onDrag(dx: Int, dy: Int)
        fun onDragEnd()
        /**
         * Receives ±0.5 both from a horizontal fling and from the minus and plus buttons.
         */
        fun onNudge(delta: Double)
        /**
         * Receives ±2 per pinch step from the scale listener.
         */
        fun onFontChange(delta: Int)
        fun onCompact()
        fun onPlayPause()
        fun onIdentify()
        fun onGhost()
        fun onShare()
        fun onSettings()
        fun onSeek(sec: Double)
        fun onHide()
        fun onClose()
    }

    var host: Host? = null
    var state: ViewState = ViewState()
        set(v) {
            field = v
            // accentFrom downsamples the whole bitmap, so it runs only when a different art object
            // arrives, not on every state push.
            if (v.art != lastArt) {
                lastArt = v.art
                accent = accentFrom(v.art)
            }
            invalidate()
        }
    /** Reports the current lyric playback position in seconds. */
    var positionProvider: () -> Double? = { null }
    /** Tap-to-reveal toolbar; hidden by default. */
    var controlsVisible: Boolean = false
        set(value) { field = value; requestLayout(); invalidate() }   // the row changes desiredHeight

    /**
     * density sizes geometry, while scaledDensity, which includes the user's font scale, sizes
     * text.
     */
    private val density = resources.displayMetrics.density
    private val scaledDensity = resources.displayMetrics.scaledDensity
    private val radius get() = 22 * density

    /**
     * Same fallback colour that accentFrom returns for null art, so the accent looks the same
     * before any art is seen.
     */
    private var accent = Color.rgb(255, 205, 92)
    private var lastArt: Bitmap? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val dimText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val header = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        letterSpacing = 0.12f
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val btnText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    // control row buttons: symbol to action key
    private val buttons = listOf("↻" to "identify", "−" to "minus", "+" to "plus",
        "◐" to "ghost", "⇅" to "compact", "⤴" to "share", "⚙" to "settings", "✕" to "close")
    /**
     * Refilled on every draw and left empty while the row is hidden, so taps can only hit buttons
     * that are on screen.
     */
    private val btnRects = HashMap<String, RectF>()

    // karaoke line rects keyed to seekable lyric lines (tap-to-seek)
    private var lineRects = ArrayList<Pair<RectF, Line>>()

    private fun fontPx() = Prefs.fontSp * scaledDensity
    private fun compact() = Prefs.compact
    /**
     * Zero turns off both the cover drawing and the text column offset in onDraw.
     */
    private fun coverSize() = if (Prefs.showCover && !compact()) 56 * density else 0f
    private fun pad() = 16 * density

    /** Desired height in px for the current state. */
    fun desiredHeight(): Int {
        // Worked example with density 2, scaledDensity 2 and fontSp 20: f=40, start 32+28+16=76,
        // main line +50, next line +40.24, bar area +40.4, giving about 206 px, or 286 with
        // controls; the cover floor is 112+64=176.
        val f = fontPx()
        val icon = scaledDensity * 14
        var h = pad() + icon + 8 * density
        h += f * 1.25f
        h += if (Prefs.showNext && !compact()) f * 0.62f * 1.3f + 4 * density else 0f
        // The progress bar gap (6dp), bar thickness (3dp) and bottom margin (0.7 pad).
        h += 6 * density + 3 * density + pad() * 0.7f
        if (controlsVisible) h += 40 * density
        return max(h, coverSize() + pad() * 2).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is whatever the parent offers; height ignores the spec and always follows the
        // content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight())
    }

    /* ── gestures ───────────────────────────────────────────────────────────── */

    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var downX = 0f
    private var downY = 0f

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Buttons win over every other tap target, and they only exist while the row is drawn.
            val hit = btnRects.entries.firstOrNull { it.value.contains(e.x, e.y) }
            if (hit != null) { act(hit.key); return true }
            // tap a karaoke line to seek there (synced source only)
            if (controlsVisible) {
                val line = lineRects.firstOrNull { it.first.contains(e.x, e.y) }?.second
                val t = line?.start
                if (t != null && state.canSeek) { host?.onSeek(t); return true }
            }
            // Any other single tap shows or hides the button row, and that changes the measured
            // height through the setter.
            controlsVisible = !controlsVisible
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean { host?.onCompact(); return true }
        override fun onLongPress(e: MotionEvent) { host?.onSettings() }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            e1 ?: return false
            val dx = e2.x - e1.x; val dy = e2.y - e1.y
            when {
                // Example: a rightward fling of more than 120dp, at least twice its vertical
                // travel and faster than 800 px/s, sends +0.5.
                abs(dx) > 120 * density && abs(dx) > abs(dy) * 2 && abs(vx) > 800f -> {
                    host?.onNudge(if (dx > 0) 0.5 else -0.5); return true
                }
                // Negative dy means upward, so only a mostly vertical, fast upward swipe of more
                // than 100dp hides the widget.
                dy < -100 * density && abs(vy) > 800f && abs(dy) > abs(dx) * 2 -> {
                    host?.onHide(); return true
                }
            }
            return false
        }
        override fun onDown(e: MotionEvent) = true
    })

    private val scale = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Keeps multiplying scale factors across events, fires one ±2 step each time the product
        // passes 8% either way, then restarts from 1; e.g. three factors of 1.03 give about 1.093
        // and one +2 step.
        private var acc = 1f
        override fun onScale(det: ScaleGestureDetector): Boolean {
            acc *= det.scaleFactor
            if (acc > 1.08f) { host?.onFontChange(2); acc = 1f }
            else if (acc < 0.92f) { host?.onFontChange(-2); acc = 1f }
            return true
        }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        scale.onTouchEvent(ev)
        // While a pinch is running, the tap detector and drag code get no events, so two fingers
        // never move the window.
        if (scale.isInProgress) return true
        gestures.onTouchEvent(ev)
        when (ev.actionMasked) {
            // Screen coordinates are used because the window moves under the finger, which would
            // shift view-local coordinates.
            MotionEvent.ACTION_DOWN -> { lastX = ev.rawX; lastY = ev.rawY; downX = ev.rawX; downY = ev.rawY; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val mdx = ev.rawX - lastX; val mdy = ev.rawY - lastY
                // A drag starts only after 8dp of travel from the down point, so small jitter
                // still counts as a tap.
                if (!dragging && (abs(ev.rawX - downX) > 8 * density || abs(ev.rawY - downY) > 8 * density)) dragging = true
                // Deltas are taken from the last reported point, so the host gets step increments,
                // not the total offset.
                if (dragging) { host?.onDrag(mdx.toInt(), mdy.toInt()); lastX = ev.rawX; lastY = ev.rawY }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // onDragEnd is sent only if a drag really started.
                if (dragging) { dragging = false; host?.onDragEnd() }
            }
        }
        return true
    }

    /**
     * Keys come from the buttons list; any key missing from this when does nothing.
     */
    private fun act(key: String) {
        when (key) {
            "identify" -> host?.onIdentify()
            "minus" -> host?.onNudge(-0.5)
            "plus" -> host?.onNudge(0.5)
            "ghost" -> host?.onGhost()
            "compact" -> host?.onCompact()
            "share" -> host?.onShare()
            "settings" -> host?.onSettings()
            "close" -> host?.onClose()
        }
    }

    /* ── drawing ────────────────────────────────────────────────────────────── */

    override fun onDraw(c: Canvas) {
        val dark = Prefs.dark
        val w = width.toFloat(); val h = height.toFloat()
        // Inset by one pixel so the 1px hairline stroke stays inside the view bounds.
        val r = RectF(1f, 1f, w - 1f, h - 1f)

        // ambient shadow
        for (i in 1..4) {
            // Four rings with alphas 15, 12, 9 and 6 spread outward, more at the bottom (1.5 per
            // ring) than at the top, so the shadow sits lower.
            glow.color = Color.argb(18 - i * 3, 0, 0, 0)
            c.drawRoundRect(RectF(r.left - i, r.top - i + 2, r.right + i, r.bottom + i * 1.5f), radius + i, radius + i, glow)
        }

        // glass body
        val alpha = (Prefs.panelOpacity * 2.55f).toInt().coerceIn(20, 255)
        // alpha maps panelOpacity as a percentage onto 0..255 (50 gives 127), with a floor of 20
        // so the panel never fully disappears.
        fill.color = if (dark) Color.argb(alpha, 14, 14, 18) else Color.argb(alpha, 250, 250, 252)
        c.drawRoundRect(r, radius, radius, fill)

        // hairline border
        border.color = if (dark) Color.argb(34, 255, 255, 255) else Color.argb(26, 0, 0, 0)
        c.drawRoundRect(r, radius, radius, border)

        // top glint
        val shader = LinearGradient(r.left, 0f, r.right, 0f,
            intArrayOf(0, if (dark) 0x28FFFFFF else 0xC8FFFFFF.toInt(), 0), null, Shader.TileMode.CLAMP)
        // The border paint carries the glint gradient only for this line and is cleared after, so
        // the next frame's hairline draws solid.
        border.shader = shader
        c.drawLine(r.left + radius, r.top + 1f, r.right - radius, r.top + 1f, border)
        border.shader = null

        val ink = if (dark) Color.WHITE else Color.rgb(20, 20, 24)
        val inkDim = ColorUtils.setAlphaComponent(ink, 120)
        val inkFaint = ColorUtils.setAlphaComponent(ink, 70)

        val pad = pad()
        val fpx = fontPx()
        var x = pad
        val y0 = pad

        // cover art
        val cs = coverSize()
        if (cs > 0) {
            // The cover is centred on the full view height, not on the text block.
            val cr = RectF(x, (h - cs) / 2, x + cs, (h + cs) / 2)
            val bmp = state.art
            if (bmp != null) {
                // Clipping to a rounded path gives the bitmap 12dp corners; the placeholder draws
                // the same shape as a faint fill.
                val clip = Path().apply { addRoundRect(cr, 12 * density, 12 * density, Path.Direction.CW) }
                c.save(); c.clipPath(clip)
                c.drawBitmap(bmp, null, cr, fill)
                c.restore()
            } else {
                fill.color = ColorUtils.setAlphaComponent(ink, 20)
                c.drawRoundRect(cr, 12 * density, 12 * density, fill)
            }
            // The text column starts 14dp after the cover; textW below is what remains before the
            // right padding.
            x += cs + 14 * density
        }
        val textW = w - x - pad

        // status header
        header.textSize = 11f * scaledDensity
        header.color = inkDim
        // First match wins: identifying uses the accent, paused is faint, loaded lyrics are red,
        // anything else is dim.
        val dotCol = when {
            state.identifying -> accent
            state.paused -> inkFaint
            state.lyrics != null -> Color.rgb(255, 110, 110)
            else -> inkDim
        }
        fill.color = dotCol
        c.drawCircle(x + 4 * density, y0 + 6 * density, 3.5f * density, fill)
        val statusText = when {
            state.identifying -> state.status
            // Produces a line such as "PAUSED · TITLE - ARTIST" after uppercasing, and drops the
            // artist part when it is empty.
            state.title.isNotEmpty() -> (if (state.paused) "PAUSED · " else "") + state.title +
                    (if (state.artist.isNotEmpty()) " - " + state.artist else "")
            else -> state.status
        }.uppercase()
        // Reserves 52dp of header width for the 50dp meter so the ellipsized status never runs
        // under it.
        val meterW = if (state.listening) 52 * density else 0f
        val shown = ellipsize(statusText, header, textW - 14 * density - meterW)
        c.drawText(shown, x + 14 * density, y0 + 10 * density, header)

        // listening meter on the header row's right
        if (state.listening) {
            val mw = 50f * density
            val mx = x + textW - mw
            drawMeter(c, mx, y0 + 2 * density, mw, 10f * density, state.level, inkDim)
        }

        // text block
        var ty = y0 + 14 * scaledDensity + 8 * density
        // Cleared every frame because tap-to-seek must only see the lines drawn now.
        lineRects.clear()
        val pos = positionProvider()
        val lyrics = state.lyrics
        val (cur, nxt, lineFrac) = currentLines(lyrics?.lines, pos)

        text.textSize = fpx
        text.color = ink
        // A music note stands in when lyrics exist but no line is current, such as before the
        // first timed line.
        val mainText = cur?.text ?: if (state.lyrics == null) "" else "♪"
        val lineH = fpx * 1.25f
        // With no lyrics at all, the status text takes the main line's place, shown smaller and
        // dimmer.
        if (cur == null && state.lyrics == null) {
            dimText.textSize = fpx * 0.8f; dimText.color = inkDim
            c.drawText(ellipsize(state.status, dimText, textW), x, ty + fpx * 0.9f, dimText)
            ty += lineH
        } else {
            val mStr = ellipsize(mainText, text, textW)
            val mainY = ty + fpx
            text.setShadowLayer(6 * density, 0f, 1.5f * density,
                if (dark) Color.argb(160, 0, 0, 0) else Color.argb(90, 255, 255, 255))
            // The line is drawn twice: a dim base, then an accent copy clipped to the sweep width,
            // giving the karaoke fill.
            text.color = inkDim
            c.drawText(mStr, x, mainY, text)
            // karaoke sweep
            val sweep = if (cur != null) karaokeWidth(cur, mStr, pos, lineFrac) else 0f
            if (sweep > 0f) {
                c.save(); c.clipRect(x, ty - fpx * 0.3f, x + sweep, mainY + fpx * 0.4f)
                text.color = accent
                c.drawText(mStr, x, mainY, text)
                c.restore()
            }
            text.clearShadowLayer()
            // The hit area spans the full column width, not just the glyphs.
            if (cur != null) lineRects.add(RectF(x, ty, x + textW, mainY + fpx * 0.3f) to cur)
            ty += lineH

            if (Prefs.showNext && !compact()) {
                val nSize = fpx * 0.62f
                dimText.textSize = nSize; dimText.color = inkDim
                val nY = ty + nSize
                val nStr = ellipsize(nxt?.text ?: "", dimText, textW)
                c.drawText(nStr, x, nY, dimText)
                if (nxt != null) lineRects.add(RectF(x, ty, x + textW, nY + fpx * 0.2f) to nxt)
                ty += nSize * 1.3f + 4 * density
            }
        }

        // player progress bar (position / duration when synced)
        val trackY = ty + 6 * density
        val dur = lyrics?.duration
        bar.color = ColorUtils.setAlphaComponent(ink, 30)
        c.drawRoundRect(RectF(x, trackY, x + textW, trackY + 3 * density), 2 * density, 2 * density, bar)
        // Needs both a position and a positive duration; e.g. 30s of 120s fills a quarter of the
        // track.
        if (pos != null && dur != null && dur > 0) {
            val frac = (pos / dur).toFloat().coerceIn(0f, 1f)
            bar.color = accent
            c.drawRoundRect(RectF(x, trackY, x + textW * frac, trackY + 3 * density), 2 * density, 2 * density, bar)
        }

        // control row — only while revealed
        val rowY = trackY + 3 * density + 10 * density
        btnRects.clear()
        if (controlsVisible) {
            // Example: textW 300 px at density 2 leaves 244 after seven 8px gaps, giving 30.5 px
            // per button, under the 72 px cap.
            val totalW = textW - (buttons.size - 1) * 4 * density
            val btnW = min(36 * density, totalW / buttons.size)
            val btnH = 30 * density
            btnText.textSize = 15 * scaledDensity
            var bx = x
            for ((sym, key) in buttons) {
                val rr = RectF(bx, rowY, bx + btnW, rowY + btnH)
                // The ghost and compact buttons are tinted with the accent while their pref is on.
                btnPaint.color = if ((key == "ghost" && Prefs.ghost) ||
                    (key == "compact" && Prefs.compact)) ColorUtils.setAlphaComponent(accent, 90)
                else ColorUtils.setAlphaComponent(ink, 22)
                c.drawRoundRect(rr, 10 * density, 10 * density, btnPaint)
                btnText.color = ink
                // The 5.5sp drop puts the centred symbol roughly at the middle of the button.
                c.drawText(sym, rr.centerX(), rr.centerY() + 5.5f * scaledDensity, btnText)
                btnRects[key] = rr
                bx += btnW + 4 * density
            }
        }

        // ghost mode fades whole overlay
        this.alpha = if (Prefs.ghost) Prefs.ghostOpacity / 100f else 1f
    }

    /* ── helpers ────────────────────────────────────────────────────────────── */

    private fun drawMeter(c: Canvas, x: Float, y: Float, w: Float, h: Float, level: Float, color: Int) {
        // Level is scaled by 3, so 0.2 gives 0.6 and lights the 9 bars with i/14 below it; active
        // heights follow the fixed pattern (i*7)%5/4, that is 0, 0.5, 1, 0.25, 0.75 and repeating.
        val bars = 14
        val gap = 2 * density
        val bw = (w - gap * (bars - 1)) / bars
        for (i in 0 until bars) {
            val active = (i.toFloat() / bars) < (level * 3f).coerceIn(0f, 1f)
            bar.color = if (active) accent else ColorUtils.setAlphaComponent(color, 60)
            val f = if (active) ((i * 7) % 5) / 4f else 0.2f
            val bh = h * (0.35f + 0.65f * f)
            c.drawRoundRect(RectF(x + i * (bw + gap), y + h - bh, x + i * (bw + gap) + bw, y + h),
                1.5f * density, 1.5f * density, bar)
        }
    }

    /** Pixel width of the karaoke sweep for [line]; tracked per word when available, else proportional to line progress. */
    private fun karaokeWidth(line: Line, shown: String, pos: Double?, frac: Float): Float {
        // With no position there is no sweep at all.
        pos ?: return 0f
        // Word timing is used only when every word has a start; otherwise the sweep falls back to
        // whole-line progress.
        if (line.words.isNotEmpty() && line.words.all { it.start != null }) {
            var done = ""
            for (wd in line.words) {
                // A word with no end is given 0.4s.
                val s = wd.start!!; val e = wd.end ?: (s + 0.4)
                if (pos >= e) done = (done + " " + wd.text).trim()
                else if (pos >= s) {
                    // Example: a word from 10.0 to 10.5 at position 10.25 gives f=0.5, so the
                    // width is the finished words, a space and half this word; the span is floored
                    // at 0.05s.
                    val f = ((pos - s) / (e - s).coerceAtLeast(0.05)).toFloat().coerceIn(0f, 1f)
                    val partW = text.measureText(done + if (done.isNotEmpty()) " " else "") + text.measureText(wd.text) * f
                    // Capped at the drawn string's width because the shown text may be ellipsized
                    // shorter than the full words.
                    return min(partW, text.measureText(shown))
                } else break
            }
            // Reached once the first unstarted word breaks the loop, or when all words are done.
            return min(text.measureText(done), text.measureText(shown))
        }
        return text.measureText(shown) * frac
    }

    /** (current line, next line, 0..1 progress through current line). */
    private fun currentLines(lines: List<Line>?, pos: Double?): Triple<Line?, Line?, Float> {
        // Without lines or a position nothing is current, and the first non-blank line is offered
        // as next.
        if (lines == null || pos == null) {
            val first = lines?.firstOrNull { !it.isBlank }
            return Triple(null, first, 0f)
        }
        // Only non-blank lines with start times take part.
        val syn = lines.filter { !it.isBlank && it.start != null }
        var idx = -1
        for ((i, ln) in syn.withIndex()) {
            // Picks the last line starting at or before pos and stops at the first later start,
            // which relies on lines being sorted by start.
            if (ln.start!! <= pos) idx = i else break
        }
        if (idx < 0) return Triple(null, syn.firstOrNull(), 0f)
        val cur = syn[idx]
        val nxt = syn.getOrNull(idx + 1)
        val start = cur.start!!
        // The end is the line's own end, else the next line's start, else 4s after it starts.
        val end = cur.end ?: (nxt?.start ?: (start + 4.0))
        // Example: start 12, next at 15, pos 13.5 gives 0.5; the span is floored at 0.3s.
        val frac = ((pos - start) / (end - start).coerceAtLeast(0.3)).toFloat().coerceIn(0f, 1f)
        return Triple(cur, nxt, frac)
    }

    private fun ellipsize(s: String, p: TextPaint, w: Float): String {
        if (p.measureText(s) <= w) return s
        // Binary search for the longest prefix that still fits with "…" appended; mid rounds up so
        // lo always moves and the loop ends. If nothing fits, only "…" is returned.
        var lo = 0; var hi = s.length
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (p.measureText(s.substring(0, mid) + "…") <= w) lo = mid else hi = mid - 1
        }
        return s.substring(0, lo).trimEnd() + "…"
    }

    private fun accentFrom(bmp: Bitmap?): Int {
        if (bmp == null) return Color.rgb(255, 205, 92)
        // 24x24 gives 576 samples, which keeps the per-pixel loop cheap.
        val tiny = Bitmap.createScaledBitmap(bmp, 24, 24, true)
        var best = 0
        var bestSat = 0f
        val hsv = FloatArray(3)
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (yy in 0 until 24) for (xx in 0 until 24) {
            val px = tiny.getPixel(xx, yy)
            Color.colorToHSV(px, hsv)
            r += Color.red(px); g += Color.green(px); b += Color.blue(px); n++
            val sat = hsv[1] * (1 - abs(hsv[2] - 0.65f))
            // Pixels with brightness of 0.25 or less are never chosen, though they still count
            // toward the average.
            if (hsv[2] > 0.25f && sat > bestSat) { bestSat = sat; best = px }
        }
        // If no pixel scores above 0.35, the mean colour of all samples is used instead.
        val chosen = if (bestSat <= 0.35f) Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt()) else best
        Color.colorToHSV(chosen, hsv)
        // Saturation is floored at 0.55 and brightness at 0.85 so the accent stays vivid on both
        // themes.
        hsv[1] = hsv[1].coerceAtLeast(0.55f); hsv[2] = hsv[2].coerceAtLeast(0.85f)
        return Color.HSVToColor(hsv)
    }

    /**
     * Returns the accent from the most recent art change.
     */
    fun accentColor() = accent
}
