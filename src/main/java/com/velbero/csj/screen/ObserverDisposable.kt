/*
 * Lets a Compose DisposableEffect detach its lifecycle observer when the effect leaves
 * composition.
 */
package com.velbero.csj.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removes exactly the observer given at construction.
        lifecycle.removeObserver(observer)
    }
}
