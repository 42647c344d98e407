/*
 * Renders one evidence row in a lazy list, loading the record's original-file status
 * asynchronously and passing the result to evidenceRowPresentation. Tapping clears focus and opens
 * the record by id; long-pressing or the row's "more" button passes that id to onMenu.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.focus.FocusManager
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.OriginalStatus
import java.util.concurrent.CancellationException

class EvidenceItemContent(
    private val items: List<EvidenceRecord>,
    private val remoteOnly: Boolean,
    private val fileCheckGeneration: Int,
    private val originalStatus: suspend (EvidenceRecord) -> OriginalStatus?,
    private val scale: Float,
    private val focus: FocusManager,
    private val onOpen: (String) -> Unit,
    private val onMenu: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Any change to the record, remoteOnly or fileCheckGeneration restarts the block, so
        // bumping the generation re-runs the status check.
        key(record, remoteOnly, fileCheckGeneration) {
            // Remote-only records keep a null status; failed checks show as unreadable.
            val status by produceState<OriginalStatus?>(initialValue = null) {
                if (remoteOnly) return@produceState
                value = try {
                    originalStatus(record)
                } catch (throwable: CancellationException) {
                    // Rethrowing cancellation lets a row that leaves composition stop quietly
                    // instead of being marked unreadable.
                    throw throwable
                } catch (_: Exception) {
                    OriginalStatus.UNREADABLE
                }
            }
            val presentation = evidenceRowPresentation(record, status, remoteOnly)
            EvidenceListRow(
                record = record,
                presentation = presentation,
                scale = scale,
                onOpen = {
                    focus.clearFocus()
                    onOpen(record.id)
                },
                onMore = { onMenu(record.id) }
            )
        }
    }
}
