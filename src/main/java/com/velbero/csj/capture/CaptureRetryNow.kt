/*
 * Wraps CaptureViewModel.retryNow as a function object that can be passed as a callback.
 */
package com.velbero.csj.capture

internal class CaptureRetryNow(
    private val viewModel: CaptureViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryNow()
    }
}
