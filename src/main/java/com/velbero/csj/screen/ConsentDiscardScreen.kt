/*
 * Releases a capture that ConsentPrepareScreen stored in the shared Ref, and wraps any repository
 * failure in a Result rather than throwing, so callers can clean up without try blocks.
 */
package com.velbero.csj.screen

import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.LocalScreenCapture
import kotlin.jvm.internal.Ref

internal class ConsentDiscardScreen(
    private val allocated: Ref.ObjectRef<LocalScreenCapture?>,
    private val repository: EvidenceRepository,
    private val accountId: String,
) {
    // Returns null when no capture was prepared; otherwise the outcome of discarding it.
    suspend operator fun invoke(): Result<Unit>? = allocated.element?.let { capture ->
        runCatching { repository.discardIncompleteScreen(accountId, capture) }
    }
}
