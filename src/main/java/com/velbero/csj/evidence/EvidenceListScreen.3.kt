/*
 * Renders a filterable list of evidence records for one account, plus a detail dialog for the
 * record the user selects. The search text, storage filter, media type and selected record id live
 * in saveable state keyed on accountId and remoteOnly. The visible list is recomputed through
 * selectEvidenceList only when the records or a filter input changes. CompactListBody receives
 * that list with callbacks that write filter edits and the selection back into this state. The
 * dialog is shown while the selected id matches a record of the current account, and every way out
 * of it clears the id.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.OriginalStatus

/**
 * Evidence list content: holds the filter state, the selection of records,
 * the record detail dialog and its actions.
 */
@Composable
internal fun EvidenceListContent(
    records: List<EvidenceRecord>?,
    accountId: String,
    remoteOnly: Boolean,
    refreshing: Boolean,
    errorMessage: String?,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    bottomNavigation: (@Composable (Modifier, Float) -> Unit)?,
    originalStatus: suspend (EvidenceRecord) -> OriginalStatus?,
    fileCheckGeneration: Int,
    localLoadFailed: Boolean,
) {
    // The keys accountId and remoteOnly make every filter start fresh when either changes, so a
    // query typed for one account is not carried over to another.
    var queryText by rememberSaveable(accountId, remoteOnly) { mutableStateOf("") }
    var storage by rememberSaveable(accountId, remoteOnly) {
        // In remoteOnly mode storage starts at CLOUD and stays there, because storageChanged
        // ignores changes while remoteOnly is true and onReset restores CLOUD.
        mutableStateOf(if (remoteOnly) EvidenceStorage.CLOUD else EvidenceStorage.ALL)
    }
    var mediaType by rememberSaveable(accountId, remoteOnly) { mutableStateOf<EvidenceMediaType?>(null) }
    var selectedRecordId by rememberSaveable(accountId, remoteOnly) { mutableStateOf<String?>(null) }
    // records is null while nothing is loaded; orEmpty filters an empty list in that case, while
    // total below passes the null through so the body can tell "not loaded" apart from zero
    // records.
    val visibleRecords = remember(records, accountId, storage, mediaType, queryText) {
        selectEvidenceList(
            records.orEmpty(),
            accountId,
            EvidenceListQuery(storage, mediaType, queryText),
        )
    }
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    // Jump back to the top whenever the filters change.
    LaunchedEffect(storage, mediaType, queryText) { listState.scrollToItem(0) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(ListColors.Background)
            .imePadding(),
    ) {
        CompactListBody(
            storage = storage,
            query = queryText,
            onBack = onBack,
            storageChanged = {
                if (!remoteOnly) {
                    // Clearing focus dismisses the keyboard, and the query is emptied along with
                    // the storage switch so text typed for one storage does not silently filter
                    // another.
                    focusManager.clearFocus()
                    queryText = ""
                    storage = it
                }
            },
            typeChanged = { focusManager.clearFocus(); mediaType = it },
            queryChanged = { queryText = it },
            selected = mediaType,
            records = visibleRecords,
            listState = listState,
            total = records?.size,
            localLoadFailed = localLoadFailed,
            refreshing = refreshing,
            selectionModeLocked = remoteOnly,
            errorMessage = errorMessage,
            onRefresh = onRefresh,
            onOpen = onOpen,
            onSelect = { selectedRecordId = it },
            originalStatus = originalStatus,
            fileCheckGeneration = fileCheckGeneration,
            bottomNavigation = bottomNavigation,
            onReset = {
                focusManager.clearFocus()
                queryText = ""
                storage = if (remoteOnly) EvidenceStorage.CLOUD else EvidenceStorage.ALL
                mediaType = null
            },
        )
    }
    // The record is looked up in the full list rather than in visibleRecords, so the dialog stays
    // open even when the active filters hide that record; an id that matches no record of the
    // current account shows no dialog.
    records?.firstOrNull { it.accountId == accountId && it.id == selectedRecordId }?.let { selectedRecord ->
        Dialog(onDismissRequest = { selectedRecordId = null }) {
            Column(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(22.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ListText(listDisplayName(selectedRecord), 18f, bold = true)
                // The subtitle joins the media type label and the formatted byte size with a
                // middle dot.
                ListText(
                    "${getEvidenceTypeLabel(selectedRecord.mediaType)} · ${evidenceFileSize(selectedRecord.bytes)}",
                    14f,
                    color = ListColors.Secondary,
                )
                Action("查看证据详情") {
                    // Clearing the selection first closes the dialog before the detail screen
                    // opens, so it is not still showing when the user comes back.
                    selectedRecordId = null
                    onOpen(selectedRecord.id)
                }
                Action("重新检查记录") {
                    // The dialog closes before the refresh starts, because the refresh can replace
                    // records while the dialog would otherwise still be open.
                    selectedRecordId = null
                    onRefresh()
                }
                Action("关闭") { selectedRecordId = null }
            }
        }
    }
}
