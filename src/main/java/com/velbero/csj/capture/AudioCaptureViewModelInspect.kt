/*
 * Builds the environment check result. When simulation is both requested and allowed, it is a
 * single passing mock check; otherwise it holds the platform's real integrity checks. The
 * simulated flag records which path ran.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.IntegrityCheck
import com.velbero.csj.capture.device.IntegrityStatus

internal suspend fun AudioCaptureViewModel.inspect(simulated: Boolean): CheckedEnvironment =
    if (simulated && allowSimulatedEnvironment) {
        CheckedEnvironment(
            listOf(
                IntegrityCheck(
                    "Mock 测试环境",
                    IntegrityStatus.PASS,
                    "模拟通过，仅供内部验收",
                ),
            ),
            simulated = true,
        )
    } else {
        CheckedEnvironment(platform.integrity(), simulated = false)
    }
