/*
 * Holds an environment query's result text, or a classified failure together with its exception.
 */
package com.velbero.csj.capture.screen

data class ScreenRecordingEnvironmentCheck(
    val block: String? = null,
    val failure: ScreenRecordingFailure? = null,
    val error: Exception? = null
)
