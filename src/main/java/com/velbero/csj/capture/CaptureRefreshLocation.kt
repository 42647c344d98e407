/*
 * Wraps CaptureViewModel.refreshLocation as a function object that can be passed as a callback.
 */
package com.velbero.csj.capture

internal class CaptureRefreshLocation(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLocation()
    }
}
