/*
 * Runs the repository's video-abandon reconciliation for one account, rethrowing cancellation and
 * turning any other failure into a hint shown to the user.
 */
package com.velbero.csj

import androidx.compose.runtime.MutableState
import com.velbero.csj.data.EvidenceRepository
import java.util.concurrent.CancellationException

internal suspend fun reconcileAbandons(
    accountId: String?,
    repository: EvidenceRepository,
    returnHint: MutableState<String?>,
) {
    // A null account ends the call before the repository is touched, so the hint keeps its earlier
    // value.
    val activeAccountId = accountId ?: return
    try {
        repository.reconcileVideoAbandons(activeAccountId)
    } catch (cause: CancellationException) {
        // Cancellation must propagate; other failures are shown as a hint.
        throw cause
    } catch (cause: Exception) {
        // Falls back to a fixed message when the exception has none.
        returnHint.value = cause.message ?: "证据清理尚未完成"
    }
}
