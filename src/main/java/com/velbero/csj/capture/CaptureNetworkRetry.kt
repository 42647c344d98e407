/*
 * Runs a bounded retry loop in which each scheduled round pushes a sixty-second countdown window
 * through the update callback and then invokes the stored retry action on its own. The countdown
 * can be cut short by retryNow, replaced by a new schedule, or cleared by reset. Progress holds
 * the round count and the window currently shown, so restore can resume a pending countdown with
 * fresh callbacks. Reset also zeroes the round count.
 */
package com.velbero.csj.capture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CaptureNetworkRetry(
    private val scope: CoroutineScope,
    private val progress: Progress = Progress(),
) {
    class Progress {
        internal var rounds: Int = 0
        internal var window: CaptureRetryWindow? = null
    }

    private var countdown: Job? = null
    private var nextAttempt: (() -> Unit)? = null

    fun schedule(
        message: String,
        update: (CaptureRetryWindow) -> Unit,
        retry: () -> Unit,
    ): Boolean {
        clearWait()
        // With MAX_ROUNDS at 3, the fourth schedule returns false and shows no window, and
        // clearWait has already dropped any pending countdown.
        if (progress.rounds == MAX_ROUNDS) return false
        progress.rounds += 1
        val window = CaptureRetryWindow(
            message = message,
            seconds = RETRY_SECONDS,
            attemptNumber = progress.rounds,
        )
        startCountdown(window, update, retry)

        return true
    }

    fun restore(
        update: (CaptureRetryWindow) -> Unit,
        retry: () -> Unit,
    ): Boolean {
        val pending = progress.window ?: return false
        startCountdown(pending, update, retry)

        return true
    }

    private fun startCountdown(
        firstWindow: CaptureRetryWindow,
        update: (CaptureRetryWindow) -> Unit,
        retry: () -> Unit,
    ) {
        countdown?.cancel()
        nextAttempt = retry
        progress.window = firstWindow
        update(firstWindow)

        // Count down once per second, then retry automatically.
        countdown = scope.launch {
            // With 60 seconds, each one-second delay emits the next value, 59 down to 1 (index 0
            // gives 59), and a final delay of one second follows before the retry.
            repeat(firstWindow.seconds - 1) { index ->
                delay(1_000)
                val nextWindow = firstWindow.copy(seconds = firstWindow.seconds - index - 1)
                progress.window = nextWindow
                update(nextWindow)
            }
            delay(1_000)
            // This is nulled first so that clearWait inside retryNow does not cancel the coroutine
            // that is running it.
            countdown = null
            retryNow()
        }
    }

    fun retryNow() {
        val next = nextAttempt ?: return
        clearWait()
        next()
    }

    fun reset() {
        clearWait()
        progress.rounds = 0
    }

    private fun clearWait() {
        countdown?.cancel()
        countdown = null
        nextAttempt = null
        progress.window = null
    }

    companion object {
        const val MAX_ROUNDS = 3
        private const val RETRY_SECONDS = 60
    }
}
