/*
 * Tracks how a single recording ends. Stop and environment-block requests each succeed once and
 * are refused after completion, and complete gives exactly one outcome.
 */
package com.velbero.csj.capture

class VideoFinalization {
    var stopRequested = false
        private set
    var environmentBlocked = false
        private set
    private var completed = false

    fun requestStop(): Boolean =
        if (stopRequested || completed) {
            false
        } else {
            stopRequested = true
            true
        }

    fun blockForEnvironment(): Boolean =
        if (environmentBlocked || completed) {
            false
        } else {
            environmentBlocked = true
            true
        }

    /**
     * Only the first call returns an outcome. An environment block outranks usable output, so
     * blocked and usable together give KEEP_WITHOUT_APPLYING.
     */
    fun complete(usableOutput: Boolean): Outcome? {
        if (completed) return null
        completed = true
        return when {
            environmentBlocked -> Outcome.KEEP_WITHOUT_APPLYING
            usableOutput -> Outcome.APPLY
            else -> Outcome.FAILED
        }
    }

    enum class Outcome { APPLY, KEEP_WITHOUT_APPLYING, FAILED }
}
