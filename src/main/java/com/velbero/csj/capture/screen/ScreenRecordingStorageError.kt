/*
 * Names the two storage failure kinds a recording can report.
 */
package com.velbero.csj.capture.screen

enum class ScreenRecordingStorageError {
    ACCESS_DENIED,
    NO_SPACE
}
