/*
 * Persists the two CodecModeState flags in private shared preferences so codec compatibility
 * choices survive restarts. read builds the state and falls back to defaults when the preferences
 * throw. The three event methods pass the current state through a CodecModeState transition and
 * write both flags back. A lock shared by all instances serialises each read-modify-write, and
 * storage errors are only logged.
 */
package com.velbero.csj.capture.screen

import android.content.Context
import android.util.Log

internal class CodecModePreferences(context: Context) {
    private val preferences = context
        .getSharedPreferences("screen_codec_modes", Context.MODE_PRIVATE)

    fun read(): CodecModeState = synchronized(lock) {
        try {
            CodecModeState(
                modeOneSucceeded = preferences.getBoolean(SUCCESS, false),
                failbackRequested = preferences.getBoolean(FAILBACK, false),
            )
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to read screen codec compatibility state", error)
            CodecModeState()
        }
    }

    fun encoderFailed() = update(CodecModeState::onEncoderFailure)

    fun invalidOutput() = update(CodecModeState::onInvalidOutput)

    fun validatedOutput(compatibilityMode: Boolean) = update {
        it.onValidatedOutput(compatibilityMode)
    }

    private fun update(change: (CodecModeState) -> CodecModeState): Unit = synchronized(lock) {
        try {
            // read takes the same lock again here, which works because JVM monitors are reentrant.
            val updated = change(read())
            preferences.edit()
                .putBoolean(SUCCESS, updated.modeOneSucceeded)
                .putBoolean(FAILBACK, updated.failbackRequested)
                .apply()
        } catch (error: RuntimeException) {
            // Persistence failures are logged and otherwise ignored.
            Log.w(TAG, "Unable to save screen codec compatibility state", error)
        }
    }

    private companion object {
        const val TAG = "ScreenCodecMode"
        const val SUCCESS = "KEYMODESUCCESS"
        const val FAILBACK = "KEYMODEFAILBACK"
        val lock = Any()
    }
}
