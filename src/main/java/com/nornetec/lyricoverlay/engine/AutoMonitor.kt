/*
 * Starts the engine's identification flow tagged "auto", with null as its second argument.
 */
package com.nornetec.lyricoverlay.engine

private suspend fun LyricsEngine.autoMonitor() = identifyFlow("auto", null)
