/*
 * Renders a 1080×1080 PNG share image for one lyric line and returns a content Uri for it. Layers
 * are painted in order on one canvas: a dark fill, then, only when the view state has cover art, a
 * blurred cover, a darkening gradient and a rounded art thumbnail, then the quoted lyric, a title
 * and artist footer in the accent colour, and a brand line. The bitmap is saved under a share
 * folder in the app cache and exposed through FileProvider, so other apps can open it.
 */
package com.nornetec.lyricoverlay.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.nornetec.lyricoverlay.engine.ViewState
import java.io.File
import java.io.FileOutputStream

object ShareCard {
    fun render(ctx: Context, st: ViewState, line: String, accent: Int): Uri {
        val w = 1080; val h = 1080
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // background: cover blurred by scaling a tiny copy back up
        canvas.drawColor(Color.rgb(16, 16, 20))
        st.art?.let { src ->
            val tiny = Bitmap.createScaledBitmap(src, 20, 20, true)
            p.alpha = 110
            val dst = Rect(0, 0, w, h)
            val pf = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 120 }
            canvas.drawBitmap(tiny, null, dst, pf)
            p.alpha = 255
            // gradient overlay
            val grad = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                0x66000000, 0xE6000000.toInt(),
                Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(),
                Paint().apply { shader = grad })

            // album art card, top-left
            val cardSize = 220
            val cardX = 90f; val cardY = 90f
            val rect = RectF(cardX, cardY, cardX + cardSize, cardY + cardSize)
            val pathClip = Path().apply { addRoundRect(rect, 32f, 32f, Path.Direction.CW) }
            // The save and restore pair keeps the rounded clip on the thumbnail only, so the text
            // drawn later is not cut to the card.
            canvas.save(); canvas.clipPath(pathClip)
            canvas.drawBitmap(src, null, rect, p)
            canvas.restore()
        }

        // lyric text, big + wrapped
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 72f
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        // The end index is line.length + 2 so the two added quote marks are laid out too, and the
        // width of 900 leaves a 90 px margin on each side of 1080.
        val sl = StaticLayout.Builder.obtain("\u201C$line\u201D", 0, line.length + 2, tp, 900)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.15f).build()
        // Centres the wrapped block vertically, then moves it down 40 px; for example, a layout
        // 400 px tall starts at (1080 - 400) / 2 + 40 = 380.
        canvas.save(); canvas.translate(90f, (h - sl.height) / 2f + 40f); sl.draw(canvas); canvas.restore()

        // footer: title + artist + brand
        val foot = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent; textSize = 38f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        // With an empty artist the footer is the title alone, with no separator.
        val footText = st.title.uppercase() + (if (st.artist.isNotEmpty()) "  ·  " + st.artist.uppercase() else "")
        canvas.drawText(footText, 90f, h - 130f, foot)

        val brand = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(140, 255, 255, 255); textSize = 30f
        }
        canvas.drawText("♪ Lyric Overlay", 90f, h - 70f, brand)

        // save
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "lyric_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 95, it) }
        // getUriForFile throws if no provider with this authority covers the cache share folder.
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    }
}
