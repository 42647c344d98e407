/*
 * Wraps PlatformChecks as a plain () -> Boolean that reports whether an active network exists.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.PlatformChecks

internal class NetworkCheckReference(
    private val checks: PlatformChecks,
) : () -> Boolean {
    override fun invoke(): Boolean = checks.hasActiveNetwork()
}
