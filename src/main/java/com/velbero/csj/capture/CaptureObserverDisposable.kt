/*
 * A DisposableEffect result that removes the given observer from its owner's lifecycle when the
 * effect leaves composition or restarts, so observers are not left registered.
 */
package com.velbero.csj.capture

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class CaptureObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
