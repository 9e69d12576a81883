/*
 * Handles exceptions that escape the engine's coroutines by logging them under the engine's tag
 * and recording them as non-fatal crash entries with the engine's context.
 */
package com.nornetec.lyricoverlay.engine

import android.util.Log
import com.nornetec.lyricoverlay.CrashLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs and records any exception that escapes the engine's coroutines. */
internal class EngineExceptionHandler(
    private val engine: LyricsEngine,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(LyricsEngine.TAG, "uncaught in engine", exception)
        CrashLog.record(engine.ctx, exception, fatal = false)
    }
}
