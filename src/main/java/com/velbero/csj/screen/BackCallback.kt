/*
 * Wraps back(...) as a no-argument function object, passing the stored exit action, the recording
 * state, and the busy and stop-prompt flags on each call.
 */
package com.velbero.csj.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velbero.csj.capture.screen.ScreenRecordingState

internal class BackCallback(
    private val onExit: () -> Unit,
    private val state: State<ScreenRecordingState>,
    private val busy: MutableState<Boolean>,
    private val stopPrompt: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = back(onExit, state, busy, stopPrompt)
}
