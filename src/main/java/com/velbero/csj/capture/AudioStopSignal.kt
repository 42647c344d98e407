/*
 * A one-way stop latch shared between threads: once requestStop runs, the registered microphone
 * callback fires and later attach calls are refused, and blockForEnvironment also turns canPublish
 * off.
 */
package com.velbero.csj.capture

class AudioStopSignal {
    @Volatile
    var stopRequested: Boolean = false
        private set

    @Volatile
    private var environmentBlocked: Boolean = false

    private var stopMicrophone: (() -> Unit)? = null

    val canPublish: Boolean
        get() = !environmentBlocked

    @Synchronized
    fun attach(start: () -> Unit = {}, onStop: () -> Unit): Boolean {
        // Checked under the lock, so a stop cannot slip in between this check and registering
        // onStop.
        if (stopRequested) return false
        start()
        stopMicrophone = onStop
        return true
    }

    @Synchronized
    fun detach() {
        stopMicrophone = null
    }

    @Synchronized
    fun requestStop() {
        if (stopRequested) return
        stopRequested = true
        stopMicrophone?.invoke()
    }

    @Synchronized
    fun blockForEnvironment() {
        environmentBlocked = true
        requestStop()
    }
}
