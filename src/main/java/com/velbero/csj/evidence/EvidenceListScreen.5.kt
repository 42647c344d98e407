/*
 * Small handlers write a choice into shared Compose state and clear keyboard focus, and a
 * LazyListScope extension fills the evidence list with one of three outcomes. While records is
 * null it shows one placeholder row: a loading row, or a retry row if loading failed. When the
 * filtered selection is empty it shows one message row chosen from the query, media type, storage
 * tab and cloud status. Otherwise it shows one keyed row per filtered record.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord

/**
 * Clearing focus after the tap means no input field keeps focus once a storage tab is picked.
 */
private fun onStorageSelected(focusManager: FocusManager, currentStorage: MutableState<EvidenceStorage>, storage: EvidenceStorage) {
    currentStorage.value = storage
    focusManager.clearFocus()
}

private fun onAllMediaTypesSelected(focusManager: FocusManager, currentMediaType: MutableState<EvidenceMediaType?>) {
    // A null media type means no media-type filter, which is also how the empty-state logic below
    // reads it.
    currentMediaType.value = null
    focusManager.clearFocus()
}

private fun onMediaTypeSelected(type: EvidenceMediaType, focusManager: FocusManager, currentMediaType: MutableState<EvidenceMediaType?>) {
    currentMediaType.value = type
    focusManager.clearFocus()
}

/**
 * Reads floatValue once, so callers get a plain Float snapshot rather than the state holder.
 */
private fun currentProgress(progress: MutableFloatState): Float = progress.floatValue

private fun LazyListScope.addListItems(
    records: List<EvidenceRecord>?,
    loadFailed: Boolean,
    listSelection: EvidenceListSelection,
    onClearFilters: () -> Unit,
    onRetryLoad: () -> Unit,
    isCloudLoading: Boolean,
    cloudLoadError: String?,
    currentQuery: MutableState<String>,
    currentMediaType: MutableState<EvidenceMediaType?>,
    currentStorage: MutableState<EvidenceStorage>,
    isSelecting: Boolean,
    selectedCount: Int,
    onToggleSelect: (String, Boolean) -> Unit,
    removingProgress: Float,
    focusManager: FocusManager,
    onRecordClick: (String) -> Unit,
    currentSelectedRecordId: MutableState<String?>
) {
    // A null records list means nothing is loaded yet; loadFailed picks the loading row, whose
    // action clears filters, or the retry row wired to onRetryLoad.
    if (records == null) {
        if (!loadFailed) {
            item {
                ListEmpty(
                    message = "正在加载证据…",
                    onClear = onClearFilters
                )
            }
        } else {
            item {
                ListEmpty(
                    message = "记录暂时无法加载，请重试",
                    onClear = onRetryLoad,
                    actionLabel = "重试加载"
                )
            }
        }
    } else if (listSelection.records.isEmpty()) {
        item {
            // The storage tab decides the message only when the query is blank and no media type
            // is set. On CLOUD, loading wins over an error, which wins over the plain empty text.
            // For example, a blank query, CLOUD, not loading and an error gives the "not updated"
            // message.
            val emptyMessage = when {
                currentQuery.value.isBlank() && currentMediaType.value == null -> when {
                    currentStorage.value == EvidenceStorage.LOCAL -> "暂无仅存本机的证据"
                    currentStorage.value == EvidenceStorage.CLOUD ->
                        when {
                            isCloudLoading -> "正在加载云端记录…"
                            cloudLoadError != null -> "云端记录未更新"
                            else -> "暂无云端证据，出证后将在这里保存"
                        }

                    else -> "暂无证据，完成取证并保存后可在这里查看"
                }

                else -> "未找到相关证据，请调整关键词或筛选条件"
            }
            ListEmpty(
                message = emptyMessage,
                onClear = onClearFilters
            )
        }
    } else {
        val evidenceRecords = listSelection.records
        // Keying by record id ties each row's state to its record as the list changes; ids must be
        // unique, since Compose rejects duplicate keys.
        items(evidenceRecords.size, key = { evidenceRecords[it].id }) { index ->
            EvidenceRecordItem(
                evidenceRecords = evidenceRecords,
                index = index,
                isSelecting = isSelecting,
                selectedCount = selectedCount,
                onToggleSelect = onToggleSelect,
                removingProgress = removingProgress,
                focusManager = focusManager,
                onRecordClick = onRecordClick,
                currentSelectedRecordId = currentSelectedRecordId
            )
        }
    }
}

private fun onRecordClicked(onRecordClick: (String) -> Unit, record: EvidenceRecord, selectedRecordId: MutableState<String?>) {
    // The selected id is reset to null before the clicked id is passed to onRecordClick.
    selectedRecordId.value = null
    onRecordClick(record.id)
}

private fun onClearFilterClicked(onClearFilters: () -> Unit, selectedRecordId: MutableState<String?>) {
    // The selected id is reset to null before onClearFilters runs.
    selectedRecordId.value = null
    onClearFilters()
}
