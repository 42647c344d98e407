/*
 * Returns one simulated passing check when simulation is requested and the model allows it, else
 * the platform's integrity checks, tagged with whether it was mocked.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.IntegrityCheck
import com.velbero.csj.capture.device.IntegrityStatus

internal fun inspectEnvironment(
    simulated: Boolean,
    model: VideoCaptureViewModel,
): CheckedEnvironment {
    val mock = simulated && model.allowSimulatedEnvironment
    val checks = if (mock) listOf(
        IntegrityCheck("Mock 测试环境", IntegrityStatus.PASS, "模拟通过，仅供内部验收")
    ) else model.platform.integrity()
    return CheckedEnvironment(checks, mock)
}
