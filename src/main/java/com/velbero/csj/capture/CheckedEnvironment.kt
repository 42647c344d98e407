/*
 * Pairs the integrity check results with a flag for whether they were simulated.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.IntegrityCheck
import com.velbero.csj.capture.device.IntegrityStatus

data class CheckedEnvironment(
    val results: List<IntegrityCheck>,
    val simulated: Boolean,
) {
    /**
     * False on an empty list, so capture needs at least one check and every check passing;
     * simulated is not consulted.
     */
    val canCapture: Boolean
        get() = results.isNotEmpty() && results.all { it.status == IntegrityStatus.PASS }
}
