/*
 * When the effect is disposed, puts back the window brightness and the system-bars behavior, then
 * shows the bars in the saved mask, all from values captured before the effect ran.
 */
package com.velbero.csj

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class DarkCaptureRestore(
    private val window: Window,
    private val controller: WindowInsetsControllerCompat,
    private val previousBehavior: Int,
    private val visibleBars: Int,
    private val previousBrightness: Float
) : DisposableEffectResult {
    override fun dispose() {
        val attributes = window.attributes
        attributes.screenBrightness = previousBrightness
        // Assigning the attributes back is what makes the window apply the new brightness.
        window.attributes = attributes
        controller.systemBarsBehavior = previousBehavior
        // A zero mask means there are no bars to show, so the show call is skipped.
        if (visibleBars != 0) controller.show(visibleBars)
    }
}
