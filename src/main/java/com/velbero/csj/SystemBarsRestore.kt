/*
 * When the effect is disposed, sets the status-bar and navigation-bar light-appearance flags back
 * to the values passed in at construction.
 */
package com.velbero.csj

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestore(
    private val controller: WindowInsetsControllerCompat,
    private val oldStatus: Boolean,
    private val oldNavigation: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        controller.isAppearanceLightStatusBars = oldStatus
        controller.isAppearanceLightNavigationBars = oldNavigation
    }
}
