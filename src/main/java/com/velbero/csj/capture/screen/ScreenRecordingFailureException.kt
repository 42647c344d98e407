/*
 * Wraps a recording failure as an unchecked exception whose message is the failure's user-facing
 * text.
 */
package com.velbero.csj.capture.screen

class ScreenRecordingFailureException(
    val failure: ScreenRecordingFailure
) : RuntimeException(failure.message)
