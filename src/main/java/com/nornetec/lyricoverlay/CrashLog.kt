/*
 * Keeps one crash report file in app-private storage: install chains an uncaught-exception handler
 * that writes a fatal entry and then hands the crash on, and record appends a header and stack
 * trace for fatal or caught errors.
 */
package com.nornetec.lyricoverlay

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Saves crashes to a file.
 */
object CrashLog {
    private const val MAX_BYTES = 200_000L  // log limit ~200KB, so it does not pile up forever

    fun file(ctx: Context) = File(ctx.filesDir, "last_crash.txt")

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Errors while recording are swallowed, so a failed write never stops prev from receiving
        // the crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try { record(ctx, e, true, thread.name) } catch (_: Throwable) {}
            prev?.uncaughtException(thread, e)  // still let the default behaviour run (the process dies)
        }
    }

    @Synchronized
    fun record(ctx: Context, e: Throwable, fatal: Boolean, thread: String = Thread.currentThread().name) {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val header = buildString {
            append(if (fatal) "FATAL" else "caught").append(' ')
            append(Date()).append(' ')
            appendLine("v${BuildConfig.VERSION_NAME} ${BuildConfig.FLAVOR} android ${Build.VERSION.SDK_INT} ${Build.MANUFACTURER} ${Build.MODEL} thread=$thread")
        }
        val f = file(ctx)
        // Once the file passes MAX_BYTES it is deleted, not trimmed; the check runs before
        // appending, so a single entry can still push it over.
        if (f.exists() && f.length() > MAX_BYTES) f.delete()
        f.appendText(header + sw + "\n")
    }
}
