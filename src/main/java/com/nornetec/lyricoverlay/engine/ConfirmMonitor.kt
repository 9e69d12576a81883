/*
 * Starts the engine's identification flow tagged "confirm", with null as its second argument.
 */
package com.nornetec.lyricoverlay.engine

private suspend fun LyricsEngine.confirmMonitor() = identifyFlow("confirm", null)
