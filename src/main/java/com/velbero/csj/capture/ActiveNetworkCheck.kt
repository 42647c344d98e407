/*
 * Adapts a PlatformChecks into a no-argument function that reports active network availability.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.PlatformChecks

internal class ActiveNetworkCheck(
    private val receiver: PlatformChecks,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.hasActiveNetwork()
}
