/*
 * Prepares a screen capture for the account and timestamp, then publishes it through a Ref shared
 * with ConsentDiscardScreen, which finds nothing to discard until this runs.
 */
package com.velbero.csj.screen

import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.LocalScreenCapture
import kotlin.jvm.internal.Ref

internal class ConsentPrepareScreen(
    private val repository: EvidenceRepository,
    private val accountId: String,
    private val capturedAt: Long,
    private val allocated: Ref.ObjectRef<LocalScreenCapture?>,
) {
    suspend operator fun invoke(): LocalScreenCapture {
        // If this throws, the holder keeps whatever value it had before.
        val capture = repository.prepareScreen(accountId, capturedAt)
        // Remember the prepared capture so it can be discarded if consent is not completed.
        allocated.element = capture
        return capture
    }
}
