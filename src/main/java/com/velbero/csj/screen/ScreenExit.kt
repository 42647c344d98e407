/*
 * Leaving the screen-recording page: back asks before leaving a running recording, and
 * clearAndExit drops a finished or failed result with its session on the way out.
 */
package com.velbero.csj.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingState

/**
 * Busy steps keep the page. A recording still starting or running asks first; a finished or failed
 * one is cleared as the page is left.
 */
internal fun back(
    onExit: () -> Unit,
    state: State<ScreenRecordingState>,
    busy: MutableState<Boolean>,
    stopPrompt: MutableState<Boolean>,
) {
    if (busy.value) return
    when (state.value) {
        ScreenRecordingState.Starting, is ScreenRecordingState.Recording -> stopPrompt.value = true
        is ScreenRecordingState.Finished, is ScreenRecordingState.Failed -> clearAndExit(onExit)
        else -> onExit()
    }
}

/** Drops the service's finished result and the session, then leaves. */
internal fun clearAndExit(onExit: () -> Unit) {
    ScreenRecordingService.clearResult()
    ScreenSessionOwner.current = null
    onExit()
}
