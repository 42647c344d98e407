/*
 * Holds a capture's modified time, size and SHA-256; canRetry is true only when all three match
 * exactly.
 */
package com.velbero.csj.data

data class CaptureFingerprint(
    val modifiedAt: Long,
    val bytes: Long,
    val sha256: String,
) {
    fun canRetry(currentModifiedAt: Long, currentBytes: Long, currentSha256: String): Boolean =
        currentModifiedAt == modifiedAt && currentBytes == bytes && currentSha256 == sha256
}
