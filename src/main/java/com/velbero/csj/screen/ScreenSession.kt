/*
 * Holds one recording's fixed identifiers and options, plus the fingerprint, location and retry
 * progress that are filled in while it runs.
 */
package com.velbero.csj.screen

import com.velbero.csj.capture.CaptureNetworkRetry
import com.velbero.csj.data.CaptureFingerprint
import com.velbero.csj.data.GeoPoint

/**
 * 单次录屏会话的状态；不需要定位时，定位视为已解析。
 */
internal data class ScreenSession(
    val accountId: String,
    val captureId: String,
    val capturedAt: Long,
    val withLocation: Boolean,
    val remark: String,
) {
    /**
     * Body properties fall outside equals, hashCode and copy, so a copy starts with null
     * fingerprint and location and fresh retry progress.
     */
    var originalFingerprint: CaptureFingerprint? = null
    var resolvedLocation: GeoPoint? = null
    val retryProgress = CaptureNetworkRetry.Progress()
    /**
     * A session created without location counts as resolved from the start.
     */
    var locationResolved: Boolean = !withLocation
}
