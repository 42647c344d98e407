/*
 * Tracks one codec session's start, stop request and completion from caller-supplied timestamps,
 * and maps polled track state to a CodecSessionAction. Callers start, may requestStop, poll
 * nextAction, and use claimCompletion so that only one caller finalizes the session.
 */
package com.velbero.csj.capture.screen

internal class CodecSessionLifecycle(
    private val startupTimeoutMs: Long = 10_000L,
    private val drainTimeoutMs: Long = 5_000L,
) {
    private var startedAtMs: Long? = null
    private var stoppedAtMs: Long? = null
    private var completed = false

    val stopRequested: Boolean
        get() = stoppedAtMs != null

    fun start(nowMs: Long): Boolean {
        // Start is refused once the session is stopped, completed or already started, so it
        // succeeds at most once.
        if (completed || stopRequested || startedAtMs != null) return false
        startedAtMs = nowMs
        return true
    }

    fun requestStop(nowMs: Long): Boolean {
        if (completed || stopRequested) return false
        stoppedAtMs = nowMs
        return true
    }

    fun nextAction(
        nowMs: Long,
        hasRequiredSamples: Boolean,
        anyEnded: Boolean,
        allEnded: Boolean,
    ): CodecSessionAction {
        if (completed) return CodecSessionAction.CONTINUE

        val stop = stoppedAtMs
        if (stop != null) {
            // After a stop request, wait for every track to end, up to the drain timeout.
            if (startedAtMs == null || allEnded) return CodecSessionAction.COMPLETE
            // With a stop at 1000 and the default 5000 ms drain timeout, a poll at 6000 returns
            // DRAIN_TIMEOUT.
            return if (nowMs - stop >= drainTimeoutMs) {
                CodecSessionAction.DRAIN_TIMEOUT
            } else {
                CodecSessionAction.CONTINUE
            }
        }

        // Before any stop request, any ended track counts as unexpected, and this check comes
        // ahead of the startup timeout.
        if (anyEnded) return CodecSessionAction.UNEXPECTED_EOS

        val start = startedAtMs
        if (start != null && !hasRequiredSamples && nowMs - start >= startupTimeoutMs) {
            return CodecSessionAction.STARTUP_TIMEOUT
        }
        return CodecSessionAction.CONTINUE
    }

    fun claimCompletion(): Boolean {
        if (completed) return false
        completed = true
        return true
    }
}
