/*
 * Counts overlapping suspending commit blocks and publishes, as a StateFlow, whether any is still
 * running.
 */
package com.velbero.csj.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginCommitTracker {
    private val monitor = Any()
    private val mutableInProgress = MutableStateFlow(false)
    private var count = 0
    val inProgress: StateFlow<Boolean> = mutableInProgress.asStateFlow()

    suspend fun <T> track(commit: suspend () -> T): T {
        synchronized(monitor) {
            count += 1
            mutableInProgress.value = true
        }
        return try {
            commit()
        } finally {
            synchronized(monitor) {
                count -= 1
                // If two commits overlap, the first to finish leaves count at 1, so the flag stays
                // true until the second ends.
                mutableInProgress.value = count > 0
            }
        }
    }
}
