/*
 * Describes one evidence item to timestamp: owner, capture time, SHA-256 hash, size, optional
 * location, media type and, for screen recordings, a derived request count.
 */
package com.velbero.csj.data

data class TimestampRequest(
    val accountId: String,
    val evidenceId: String,
    val capturedAt: Long,
    val sha256: String,
    val bytes: Long,
    val location: GeoPoint?,
    val mediaType: EvidenceMediaType = EvidenceMediaType.PHOTO,
    val durationMillis: Long? = null,
    val displayName: String? = null,
) {
    // One request per started five-minute (300000 ms) block of a screen recording.
    val screenRequestQuantity: Long?
        get() = if (mediaType == EvidenceMediaType.SCREEN && durationMillis != null) {
            // Integer division plus one: 299999 ms gives 1 and 300000 ms gives 2.
            durationMillis / 300_000L + 1
        } else {
            null
        }
}
