/*
 * Renders the evidence list by delegating every argument to EvidenceListRoute inside a Compose key
 * block, adding no layout or logic of its own.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.OriginalStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

// Keyed so the route's state starts fresh when the account, repository or remote-only flag changes.
@Composable
fun EvidenceListScreen(
    accountId: String,
    repository: EvidenceRepository,
    remoteOnly: Boolean,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
    bottomNavigation: (@Composable (Modifier, Float) -> Unit)? = null,
) = key(accountId, repository, remoteOnly) {
    // Only the three keyed values reset the route's state, so new onOpenDetail, onBack or
    // bottomNavigation lambdas are passed through without restarting it; bottomNavigation stays
    // null unless given.
    EvidenceListRoute(accountId, repository, remoteOnly, onOpenDetail, onBack, bottomNavigation)
}

/*
 * Builds the state for an account's evidence list by observing either cloud-only or all records
 * from the repository while refreshing the cloud copy in the background. A single counter,
 * resumeCount, drives both jobs: raising it rebuilds the observed flow and reruns the refresh. The
 * counter rises on every resume after the first and on retry. Load and refresh errors are kept
 * apart, and the load error wins when both exist.
 */

// Observes local or cloud records, refreshes from the cloud, keeps the error
// and retry state, and passes it all to the list content.
@Composable
private fun EvidenceListRoute(
    accountId: String,
    repository: EvidenceRepository,
    remoteOnly: Boolean,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    bottomNavigation: (@Composable (Modifier, Float) -> Unit)?
) {
    var resumeCount by remember { mutableIntStateOf(0) }
    var localError by remember { mutableStateOf<String?>(null) }
    var cloudError by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame already shows a refresh before the effect below has run.
    var isCloudRefreshing by remember { mutableStateOf(true) }
    // The first ON_RESUME comes with the initial display, so it is skipped to avoid loading twice
    // at once.
    var hasResumed by remember { mutableStateOf(false) }
    val evidenceFlow = remember(accountId, repository, resumeCount, remoteOnly) {
        val sourceFlow = if (remoteOnly) repository.observeCloud(accountId) else repository.observe(accountId)
        sourceFlow
            // Nullable so that null marks "nothing loaded yet"
            .map<List<EvidenceRecord>, List<EvidenceRecord>?> { it }
            .onEach { localError = null }
            .catch { error ->
                if (error is CancellationException) throw error
                // After catch the flow completes, so records keeps its last value (or null) until
                // a retry rebuilds the flow.
                localError = "本机记录加载失败，请重试"
            }
    }
    val records by evidenceFlow.collectAsStateWithLifecycle(initialValue = null)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (hasResumed) resumeCount += 1 else hasResumed = true
    }
    // Not keyed on remoteOnly, so switching sources re-observes without a new cloud refresh.
    LaunchedEffect(accountId, repository, resumeCount) {
        isCloudRefreshing = true
        cloudError = null
        try {
            repository.refreshCloud(accountId)
        } catch (error: CancellationException) {
            // Rethrown so that leaving the screen or a key change cancels the refresh instead of
            // showing an error.
            throw error
        } catch (_: Exception) {
            cloudError = "云端记录未更新，当前数量为已加载记录"
        } finally {
            isCloudRefreshing = false
        }
    }
    // One increment both resubscribes to records and refetches the cloud.
    val retry: () -> Unit = { resumeCount += 1 }
    val originalStatus: suspend (EvidenceRecord) -> OriginalStatus = { record -> repository.originalStatus(record) }
    EvidenceListContent(
        records,
        accountId,
        remoteOnly,
        isCloudRefreshing,
        localError ?: cloudError,
        retry,
        onOpen,
        onBack,
        bottomNavigation,
        originalStatus,
        resumeCount,
        localError != null
    )
}

/*
 * Renders a filterable list of evidence records for one account, plus a detail dialog for the
 * record the user selects. The search text, storage filter, media type and selected record id live
 * in saveable state keyed on accountId and remoteOnly. The visible list is recomputed through
 * selectEvidenceList only when the records or a filter input changes. CompactListBody receives
 * that list with callbacks that write filter edits and the selection back into this state. The
 * dialog is shown while the selected id matches a record of the current account, and every way out
 * of it clears the id.
 */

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
    val selection = remember(records, accountId, storage, mediaType, queryText) {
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
            selection = selection,
            listState = listState,
            total = records?.size,
            localLoadFailed = localLoadFailed,
            refreshing = refreshing,
            remoteOnly = remoteOnly,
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
    // The record is looked up in the full list rather than in the selection, so the dialog stays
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
                ListText(selectedRecord.listDisplayName(), 18f, bold = true)
                // The subtitle joins the media type label and the formatted byte size with a
                // middle dot.
                ListText(
                    "${selectedRecord.mediaType.evidenceTypeLabel} · ${evidenceFileSize(selectedRecord.bytes)}",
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

/*
 * Renders the evidence list screen: a title, search field, storage tabs, media-type chips,
 * notices, a count header and a pull-to-refresh list, with an optional bottom bar laid over the
 * bottom edge. The search text, storage tab and type filter come from the caller with the
 * selection built from them, whose counts feed the tabs and whose records feed the header count
 * and buildListContent. Every size is multiplied by a width-derived scale so proportions hold up
 * to a 520 dp column. A nested scroll connection keeps a pixel pull offset that moves the list
 * and, on release past a threshold, calls onRefresh.
 */

/**
 * A null total means the list is still loading: the tabs get loading = true and the count header
 * shows a dash instead of a number. bottomNavigation, when given, receives a positioned modifier
 * and the current scale. The filters are the caller's: every choice goes back through
 * storageChanged, typeChanged and queryChanged. A null selected type matches the first chip,
 * labelled "全部".
 */
@Composable
private fun CompactListBody(
    storage: EvidenceStorage,
    query: String,
    onBack: () -> Unit,
    storageChanged: (EvidenceStorage) -> Unit,
    typeChanged: (EvidenceMediaType?) -> Unit,
    queryChanged: (String) -> Unit,
    selected: EvidenceMediaType?,
    selection: EvidenceListSelection,
    listState: LazyListState,
    total: Int?,
    localLoadFailed: Boolean,
    refreshing: Boolean,
    remoteOnly: Boolean,
    errorMessage: String?,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
    onSelect: (String?) -> Unit,
    originalStatus: suspend (EvidenceRecord) -> OriginalStatus?,
    fileCheckGeneration: Int,
    bottomNavigation: (@Composable (Modifier, Float) -> Unit)?,
    onReset: () -> Unit,
) {
    val focusManager = LocalFocusManager.current

    BoxWithConstraints(
        modifier = Modifier
            .testTag("csj_main_screen")
            .fillMaxSize()
            .background(ListColors.Background),
    ) {
        // The scale is the width relative to a 426.5 dp design, capped at 520 dp. For example, 360
        // dp gives 0.844, 426.5 dp gives 1.0, and 600 dp is capped to 520 dp, giving 1.219.
        val scale = minOf(maxWidth, 520.dp).value / 426.5f
        // Both insets are taken as raw dp numbers so they can be combined with scaled values
        // before being turned back into Dp.
        val statusTop = WindowInsets.statusBars.asPaddingValues()
            .calculateTopPadding().value
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues()
            .calculateBottomPadding().value
        val fontScale = LocalDensity.current.fontScale
        // The space kept free for the bottom bar grows with larger font scales.
        val bottomBarReserve = if (bottomNavigation == null) {
            // Without a bottom bar only a small fixed gap is kept. With one, at scale 1, a font
            // scale of 1.3 gives 0.3·20+84 = 90 dp, while 0.85 is clamped to 0 extra and gives 84
            // dp.
            12.dp
        } else {
            ((fontScale - 1f).coerceAtLeast(0f) * 20f + 84f).dp * scale
        }

        // The top padding is the larger of a scaled 55 and the status bar plus a scaled 8. With
        // scale 1 and a 24 dp status bar, that is max(55, 32) = 55. The bottom padding stops the
        // column above both the navigation bar and the bottom-bar reserve.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(
                    start = 0.dp,
                    top = maxOf(55f * scale, statusTop + (8f * scale)).dp,
                    end = 0.dp,
                    bottom = navigationBottom.dp + bottomBarReserve,
                ),
        ) {
            ListText(
                text = "我的证据",
                fontSize = 24f * scale,
                modifier = Modifier.padding(horizontal = 20.dp * scale),
                bold = true,
                lineHeight = 32f * scale,
            )
            Spacer(Modifier.height(14f * scale.dp))
            EvidenceSearch(
                value = query,
                onValueChange = queryChanged,
                scale = scale,
            )
            Spacer(Modifier.height(21.5f * scale.dp))
            // Choosing a tab, like choosing a chip below, forces focus off the search field so the
            // keyboard closes.
            StorageTabs(
                selected = storage,
                counts = selection.counts,
                loading = total == null,
                scale = scale,
                onSelect = { storage ->
                    storageChanged(storage)
                    focusManager.clearFocus(force = true)
                },
            )
            Spacer(Modifier.height(12.5f * scale.dp))
            // The chip row scrolls sideways, so new media types never wrap or squeeze the chips.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp * scale),
                horizontalArrangement = Arrangement.spacedBy((10.75f * scale).dp),
                verticalAlignment = Alignment.Top,
            ) {
                TypeChip(
                    label = "全部",
                    selected = selected == null,
                    scale = scale,
                    onClick = {
                        typeChanged(null)
                        focusManager.clearFocus(force = true)
                    },
                )
                // One chip per EvidenceMediaType entry, in declaration order, labelled with the
                // type's label minus a fixed suffix.
                EvidenceMediaType.entries.forEach { type ->
                    TypeChip(
                        label = type.evidenceTypeLabel.removeSuffix("取证"),
                        selected = selected == type,
                        scale = scale,
                        onClick = {
                            typeChanged(type)
                            focusManager.clearFocus(force = true)
                        },
                    )
                }
            }

            Spacer(Modifier.height(17f * scale.dp))
            StorageNotice(
                storage = storage,
                scale = scale,
            )
            if (remoteOnly) {
                ListText(
                    text = "同账号换机视图 · 仅展示云端记录",
                    fontSize = 12f * scale,
                    modifier = Modifier.padding(horizontal = 20.dp * scale, vertical = 6.dp),
                    color = ListColors.Secondary,
                )
            }
            // The row shows while syncing or after a failure. If both hold, the failure message is
            // shown instead of the in-progress text.
            if (errorMessage != null || refreshing) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 20.dp * scale, vertical = 6.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val message = errorMessage ?: "正在更新云端记录…"
                    ListText(
                        text = message,
                        fontSize = 12f * scale,
                        modifier = Modifier
                            .weight(1f)
                            .semantics {
                                // A polite live region makes screen readers announce the message
                                // when it changes, without interrupting.
                                liveRegion = LiveRegionMode.Polite
                            },
                        color = ListColors.Secondary,
                    )
                    // Retry appears only on failure and calls onRefresh directly, so it is not
                    // blocked while refreshing is true.
                    if (errorMessage != null) {
                        ListText(
                            text = "重试",
                            fontSize = 13f * scale,
                            modifier = Modifier
                                .clickable(
                                    onClick = onRefresh,
                                    role = Role.Button,
                                )
                                .padding(8.dp),
                            color = ListColors.Primary,
                        )
                    }
                }
            }

            Spacer(Modifier.height(19.5f * scale.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp * scale),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // This when covers all three storages without an else, so adding a storage value
                // requires a new title here.
                ListText(
                    text = when (storage) {
                        EvidenceStorage.ALL -> "全部证据"
                        EvidenceStorage.LOCAL -> "本地证据"
                        EvidenceStorage.CLOUD -> "云端证据"
                    },
                    fontSize = 18.5f * scale,
                    bold = true,
                )
                ListText(
                    text = if (total == null) "—" else "${selection.records.size}条",
                    fontSize = 17f * scale,
                    color = ListColors.Secondary,
                )
            }
            Spacer(Modifier.height(18.5f * scale.dp))

            // The threshold and pullOffset are both in pixels. At a density of 2.625, 64 dp is 168
            // px.
            val pullThreshold = with(LocalDensity.current) { 64.dp.toPx() }
            val pullOffset = remember { mutableFloatStateOf(0f) }
            // The connection below outlives recompositions, so it reads onRefresh through this
            // state to always call the latest callback.
            val currentRefresh by rememberUpdatedState(onRefresh)
            // Pull-down-to-refresh: the list follows the finger past the top and refreshes once released beyond the threshold.
            val connection = remember(listState, refreshing, pullThreshold) {
                object : NestedScrollConnection {
                    /**
                     * Upward drags first shrink an existing pull before the list scrolls. For
                     * example, with an offset of 50 and available.y of −80, the pull takes 50 and
                     * drops to 0, and the remaining −30 reaches the list.
                     */
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        val current = pullOffset.value
                        if (available.y < 0f && current > 0f) {
                            val consumed = (-available.y).coerceAtMost(current)
                            pullOffset.value = current - consumed
                            return Offset(x = available.x, y = -consumed)
                        }
                        return Offset.Zero
                    }

                    /**
                     * Only downward motion the list left unused, while it is at the very top,
                     * grows the pull. It is capped at the threshold plus 275 px, so 168 + 275 =
                     * 443 px at 2.625 density.
                     */
                    override fun onPostScroll(
                        consumed: Offset,
                        available: Offset,
                        source: NestedScrollSource,
                    ): Offset {
                        val atTop = listState.firstVisibleItemIndex == 0 &&
                            listState.firstVisibleItemScrollOffset == 0
                        if (available.y > 0f && atTop) {
                            val next = (pullOffset.value + available.y)
                                .coerceAtLeast(0f)
                                .coerceAtMost(pullThreshold + (100f * 2.75f))
                            val consumedY = next - pullOffset.value
                            pullOffset.value = next
                            return Offset(x = available.x, y = consumedY)
                        }
                        return Offset.Zero
                    }

                    /**
                     * At release, a pulled list refreshes only when it is at or past the threshold
                     * and no sync is running. The offset then snaps to 0, and all velocity is
                     * consumed so the list does not fling. With no pull, the fling passes through
                     * untouched.
                     */
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (pullOffset.value > 0f) {
                            if (!refreshing && pullOffset.value >= pullThreshold) {
                                currentRefresh()
                            }
                            pullOffset.value = 0f
                            return available
                        }
                        return Velocity.Zero
                    }
                }
            }
            // The box takes the column's remaining height. clipToBounds keeps the shifted list
            // from drawing over the header. nestedScroll puts the connection above the LazyColumn
            // so it sees the list's scroll deltas.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .nestedScroll(connection),
            ) {
                // The hint sits at the top behind the list and shows in the gap the shifted list
                // opens. Its text switches once the offset reaches the threshold.
                if (pullOffset.value > 0f) {
                    val pastThreshold = pullOffset.value >= pullThreshold
                    ListText(
                        text = if (pastThreshold) "松开刷新" else "下拉刷新",
                        fontSize = 13f,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(8.dp),
                        color = ListColors.Secondary,
                    )
                }
                // translationY moves the list by the pull offset only when drawn, so its layout
                // and scroll position stay unchanged.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = pullOffset.value },
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 20.dp * scale,
                        top = 0.dp,
                        end = 20.dp * scale,
                        bottom = 16.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.5.dp * scale),
                ) {
                    // The list content gets the same selection and filters as the header, so an
                    // empty result can tell which filter hid the records.
                    buildListContent(
                        total = total,
                        loadFailed = localLoadFailed,
                        listSelection = selection,
                        onClearFilters = onReset,
                        onRetryLoad = onRefresh,
                        isCloudLoading = refreshing,
                        cloudLoadError = errorMessage,
                        currentQuery = query,
                        currentMediaType = selected,
                        currentStorage = storage,
                        remoteOnly = remoteOnly,
                        fileCheckGeneration = fileCheckGeneration,
                        originalStatus = originalStatus,
                        scale = scale,
                        focusManager = focusManager,
                        onRecordClick = onOpen,
                        onRecordMenu = onSelect,
                    )
                }
            }
        }

        // Placed after the column inside the outer box, the bar is drawn on top of the list. It
        // sits a scaled 5 dp above the navigation bar, is at most 504 dp wide, and is inset a
        // scaled 8 dp on each side.
        bottomNavigation?.invoke(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = navigationBottom.dp + 5.dp * scale)
                .widthIn(max = 504.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp * scale),
            scale,
        )
    }
}

/*
 * Small handlers write a choice into shared Compose state and clear keyboard focus, and a
 * LazyListScope extension fills the evidence list with one of three outcomes. While the total is
 * null it shows one placeholder row: a loading row, or a retry row if loading failed. When the
 * filtered selection is empty it shows one message row chosen from the query, media type, storage
 * tab and cloud status. Otherwise it shows one keyed row per filtered record.
 */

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

private fun LazyListScope.buildListContent(
    total: Int?,
    loadFailed: Boolean,
    listSelection: EvidenceListSelection,
    onClearFilters: () -> Unit,
    onRetryLoad: () -> Unit,
    isCloudLoading: Boolean,
    cloudLoadError: String?,
    currentQuery: String,
    currentMediaType: EvidenceMediaType?,
    currentStorage: EvidenceStorage,
    remoteOnly: Boolean,
    fileCheckGeneration: Int,
    originalStatus: suspend (EvidenceRecord) -> OriginalStatus?,
    scale: Float,
    focusManager: FocusManager,
    onRecordClick: (String) -> Unit,
    onRecordMenu: (String) -> Unit
) {
    // A null total means nothing is loaded yet; loadFailed picks the loading row, whose
    // action clears filters, or the retry row wired to onRetryLoad.
    if (total == null) {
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
                currentQuery.isBlank() && currentMediaType == null -> when {
                    currentStorage == EvidenceStorage.LOCAL -> "暂无仅存本机的证据"
                    currentStorage == EvidenceStorage.CLOUD ->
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
            EvidenceItemContent(
                items = evidenceRecords,
                remoteOnly = remoteOnly,
                fileCheckGeneration = fileCheckGeneration,
                originalStatus = originalStatus,
                scale = scale,
                focus = focusManager,
                onOpen = onRecordClick,
                onMenu = onRecordMenu
            )(this, index)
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

/*
 * Draws a single-line search field as a rounded, tinted box holding a search icon, the editable
 * text and a clear label that appears only while there is text. The caller owns the text: the
 * field shows `value` and reports every edit, including clearing, through `onValueChange`, so the
 * caller's state stays the single source. `scale` multiplies each size; for example, 1.5 gives
 * 30dp side padding and a 24f text size.
 */

@Composable
private fun EvidenceSearch(value: String, onValueChange: (String) -> Unit, scale: Float) {
    // The focus manager is read here so the search key action below can drop focus from this
    // field.
    val focusManager = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(horizontal = 20.dp * scale)
            .fillMaxWidth()
            .heightIn(min = 40.5.dp * scale)
            .clip(RoundedCornerShape(16.dp * scale))
            .background(Color(0xFFF0F3FA))
            .semantics {
                // The field has no visible placeholder, so this description is the label that
                // screen readers announce.
                contentDescription = "搜索证据名称或编号"
            },
        textStyle = listStyle(scale * 16f, ListColors.Ink),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = remember(focusManager) {
            // Pressing the search key only hides the keyboard; filtering follows the text itself
            KeyboardActions(onSearch = {
                focusManager.clearFocus()
            })
        },
        singleLine = true,
        decorationBox = { inner ->
            Row(
                modifier = Modifier.padding(horizontal = 13.dp * scale, vertical = 8.dp * scale),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ListImage(R.drawable.csj_evidence_search, 17.dp * scale, 17.dp * scale)
                Spacer(modifier = Modifier.width(10.dp * scale))
                // Weight 1f gives the text whatever width the icon and clear label leave, which
                // keeps the label at the right edge. `inner()` must be called exactly once in a
                // decorationBox.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    inner()
                }
                // Clearing sends an empty string through the same callback as typing, so the
                // caller's filter and this label react the same way.
                if (value.isNotEmpty()) {
                    ListText(
                        "清空",
                        scale * 13f,
                        Modifier
                            .clickable(onClick = { onValueChange("") }, role = Role.Button)
                            .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                        ListColors.Secondary
                    )
                }
            }
        }
    )
}

/*
 * Draws a rounded, tinted notice banner whose message depends on the storage filter, with every
 * size multiplied by scale so it scales with the rest of the screen.
 */

@Composable
private fun StorageNotice(storage: EvidenceStorage, scale: Float) {
    Row(
        modifier = Modifier.padding(horizontal = 20f.dp * scale).fillMaxWidth()
            .heightIn(min = 43.5f.dp * scale)
            .background(Color(0xFFEBF0FF), RoundedCornerShape(12f.dp * scale))
            .padding(horizontal = 16f.dp * scale, vertical = 10f.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListImage(R.drawable.csj_evidence_info, 19f.dp * scale, 19f.dp * scale)
        Spacer(Modifier.width(11f.dp * scale))
        // The when covers every EvidenceStorage value, so adding one requires a message here.
        val text = when (storage) {
            EvidenceStorage.ALL -> "未出证的证据保留在本机，出证后进行云端归档"
            EvidenceStorage.LOCAL -> "本机证据请及时导出备份"
            EvidenceStorage.CLOUD -> "已出证材料已完成云端归档"
        }
        // weight(1f) gives the text the width left after the icon and gap.
        ListText(text, 13.5f * scale, Modifier.weight(1f), Color(0xFF62749C), true)
    }
}

// One tab per storage, labelled with its count, or a dash while the records are loading.
@Composable
private fun StorageTabs(
    selected: EvidenceStorage,
    counts: EvidenceListCounts,
    loading: Boolean,
    scale: Float,
    onSelect: (EvidenceStorage) -> Unit,
) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp * scale),
    horizontalArrangement = Arrangement.spacedBy(24.dp * scale),
) {
    EvidenceStorage.entries.forEach { storage ->
        val (label, count) = when (storage) {
            EvidenceStorage.ALL -> "全部" to counts.all
            EvidenceStorage.LOCAL -> "本地" to counts.local
            EvidenceStorage.CLOUD -> "云端" to counts.cloud
        }
        ListText(
            text = "$label ${if (loading) "—" else count}",
            fontSize = 16f * scale,
            modifier = Modifier.selectable(storage == selected, role = Role.Tab) { onSelect(storage) },
            color = if (storage == selected) ListColors.Primary else ListColors.Secondary,
            bold = storage == selected,
        )
    }
}

// A rounded media-type filter chip, filled while selected.
@Composable
private fun TypeChip(label: String, selected: Boolean, scale: Float, onClick: () -> Unit) = ListText(
    text = label,
    fontSize = 14f * scale,
    modifier = Modifier
        .background(if (selected) ListColors.Primary else Color(0xFFF0F3FA), RoundedCornerShape(16.dp * scale))
        .selectable(selected, role = Role.Button, onClick = onClick)
        .padding(horizontal = 14.dp * scale, vertical = 6.dp * scale),
    color = if (selected) Color.White else ListColors.Secondary,
)

/*
 * Lays out one row of the evidence list as stacked layers in a Box: a clickable main row, a "more"
 * button pinned to the top end and an optional action label pinned to the bottom end. Every size
 * is multiplied by scale, so the row grows or shrinks as one unit. The row's text, badges and
 * action all come from the EvidenceRowPresentation passed in, while size and date are formatted
 * straight from the EvidenceRecord.
 */

// Draws one evidence row: the media icon, the name, size, date and badges, the action link and the
// more button.
@Composable
internal fun EvidenceListRow(
    record: EvidenceRecord,
    presentation: EvidenceRowPresentation,
    scale: Float,
    onOpen: () -> Unit,
    onMore: () -> Unit,
) {
    // The system font scale is read here because the action label's text grows with it, and its
    // reserved width must grow too.
    val fontScale = LocalDensity.current.fontScale
    // Room kept free at the end of the badge row for the action label.
    val actionLabelWidth = presentation.action?.let { action ->
        (action.label.length * 14.5f * fontScale + 16f).dp * scale
    } ?: 0.dp
    Column(Modifier.fillMaxWidth()) {
        // The three children are drawn on top of each other, so the padding set on the inner texts
        // is what keeps them from running under the overlaid buttons.
        Box(Modifier.fillMaxWidth()) {
            // A tap anywhere on the row that misses the overlays calls onOpen, and a long press
            // calls onMore like the "more" button.
            Row(
                Modifier.fillMaxWidth()
                    .combinedClickable(onClick = onOpen, onLongClick = onMore, role = Role.Button),
                verticalAlignment = Alignment.Top,
            ) {
                EvidenceTypeIcon(
                    type = record.mediaType,
                    extension = presentation.extension,
                    scale = scale,
                )
                Spacer(Modifier.width((17.5f * scale).dp))
                Column(Modifier.weight(1f)) {
                    // The 40 dp end padding keeps the one-line name clear of the 44 dp "more"
                    // button that sits at the top end.
                    ListText(
                        text = presentation.name,
                        fontSize = 17f * scale,
                        medium = true,
                        maxLines = 1,
                        lineHeight = 24f * scale,
                        modifier = Modifier.fillMaxWidth().padding(end = 40.dp * scale),
                    )
                    Spacer(Modifier.height((1f * scale).dp))
                    // The type label and the formatted byte size share one line, joined by a
                    // middle dot.
                    ListText(
                        text = "${presentation.typeLabel} · ${evidenceFileSize(record.bytes)}",
                        fontSize = 13.5f * scale,
                        color = ListColors.Secondary,
                        lineHeight = 19.5f * scale,
                    )
                    ListText(
                        text = evidenceDate(record.capturedAt),
                        fontSize = 13.5f * scale,
                        color = ListColors.Secondary,
                        lineHeight = 19.5f * scale,
                    )
                    Spacer(Modifier.height((1f * scale).dp))
                    // The end padding keeps the badges from wrapping under the action label drawn
                    // at the bottom end. When the badges wrap, the lines are spaced 4 dp apart,
                    // and this gap does not scale.
                    FlowRow(
                        Modifier.fillMaxWidth().padding(end = actionLabelWidth),
                        horizontalArrangement = Arrangement.spacedBy((7.5f * scale).dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Certification and storage badges always show, and the warning badge
                        // shows only when fileWarning is non-null.
                        EvidenceBadge(presentation.certification, scale)
                        EvidenceBadge(presentation.storage, scale)
                        presentation.fileWarning?.let { EvidenceBadge(it, scale) }
                    }
                }
            }
            // The touch target is square at 44 dp × scale, while the icon inside is much smaller.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .size(44.dp * scale)
                    .clickable(onClick = onMore, role = Role.Button)
                    .semantics(mergeDescendants = false) {
                        // The spoken label is the item name followed by a fixed suffix, so screen
                        // readers can tell apart the "more" buttons of different rows.
                        contentDescription = presentation.name + "，更多操作"
                    },
            ) {
                ListImage(
                    resource = R.drawable.csj_evidence_more,
                    width = 17.dp * scale,
                    height = 3.dp * scale,
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(top = 8f * scale.dp, end = (2f * scale).dp),
                )
            }
            // The action label calls the same onOpen as the row. Its minimum height keeps the tap
            // target large even for a single line of text.
            presentation.action?.let { action ->
                ListText(
                    text = action.label,
                    fontSize = 14.5f * scale,
                    color = ListColors.Primary,
                    medium = true,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .heightIn(min = 40.dp * scale)
                        .clickable(onClick = onOpen, role = Role.Button)
                        .padding(start = (8f * scale).dp, top = (5f * scale).dp),
                )
            }
        }
        // The divider is drawn as a fixed 1 dp line that does not scale, below a spacing that
        // does.
        Spacer(Modifier.height((15.5f * scale).dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE7EDF7)))
    }
}

/*
 * Private Compose pieces for an evidence list: a type tile, a tone-coloured badge and an
 * empty-state block. The tile and badge multiply every size by a caller-supplied scale, so 1 gives
 * the base size in dp and 0.5 halves it. The empty state uses fixed dp. Text goes through ListText
 * and images through ListImage, with shared colours from ListColors.
 */

@Composable
private fun EvidenceTypeIcon(type: EvidenceMediaType, extension: String, scale: Float) = Box(
    Modifier.size((74 * scale).dp, (71 * scale).dp).background(Color(0xFFEAF0FF), RoundedCornerShape((16 * scale).dp)),
    Alignment.TopStart
) {
    // The icon area spans 14.5 to 44 units from the top and the extension label starts at 47,
    // leaving a 3 dp gap at scale 1.
    Box(Modifier.align(Alignment.TopCenter).padding(top = (14.5f * scale).dp).size((33 * scale).dp, (29.5f * scale).dp), Alignment.Center) {
        when (type) {
            EvidenceMediaType.PHOTO -> ListImage(R.drawable.csj_evidence_photo, (31.1091f * scale).dp, (26.6394f * scale).dp)
            EvidenceMediaType.AUDIO -> ListImage(R.drawable.csj_evidence_audio, (20.3818f * scale).dp, (28.8742f * scale).dp)
            // VIDEO and SCREEN share one drawable, so both show the same icon.
            EvidenceMediaType.VIDEO,
            EvidenceMediaType.SCREEN -> ListImage(R.drawable.csj_evidence_video, (31.5561f * scale).dp, (22.1697f * scale).dp)
        }
    }
    ListText(
        extension,
        11.5f * scale,
        Modifier.align(Alignment.TopCenter).padding(top = (47 * scale).dp),
        ListColors.Primary
    )
}

@Composable
private fun EvidenceBadge(badge: EvidenceListBadge, scale: Float) {
    // Each tone maps to a background and text colour pair. The vertical padding below equals scale
    // itself, which is 1 dp at scale 1.
    val (background, foreground) = when (badge.tone) {
        EvidenceBadgeTone.PURPLE -> Color(0xFFE7EDFF) to ListColors.Primary
        EvidenceBadgeTone.TEAL -> Color(0xFFD9F3EF) to Color(0xFF3C9396)
        EvidenceBadgeTone.WARNING -> Color(0xFFFCE2EB) to Color(0xFFBC2861)
        EvidenceBadgeTone.MUTED -> Color(0xFFE9EDF5) to ListColors.Secondary
    }
    ListText(
        badge.label,
        12.5f * scale,
        Modifier.background(background, RoundedCornerShape((10 * scale).dp))
            .padding(horizontal = (7 * scale).dp, vertical = (scale).dp),
        foreground,
        lineHeight = 18f * scale
    )
}

@Composable
private fun ListEmpty(message: String, onClear: () -> Unit, actionLabel: String = "返回首页") = Column(
    Modifier.fillMaxWidth().padding(vertical = 26.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    ListText(message, 15f, color = ListColors.Secondary)
    // The clickable comes before padding, so the 12 dp padding counts as part of the touch target.
    ListText(actionLabel, 14f, Modifier.clickable(role = Role.Button, onClick = onClear).padding(12.dp), ListColors.Primary)
}

/*
 * Private helpers for drawing evidence list rows: ListImage stretches a drawable resource to an
 * exact size, ListText draws ellipsized text styled by listStyle, and evidenceDate turns epoch
 * milliseconds into a display string.
 */

@Composable
private fun ListImage(
    resource: Int,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier
) {
    // FillBounds scales width and height independently, so an image whose aspect ratio differs
    // from width:height is distorted rather than cropped; the null description leaves it
    // unannounced by accessibility services.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier.size(width = width, height = height),
        contentScale = ContentScale.FillBounds
    )
}

/**
 * Line height defaults to 1.4 times the font size, so size 14f gives 19.6sp; the default maxLines
 * never truncates unless a caller passes a limit.
 */
@Composable
private fun ListText(
    text: String,
    fontSize: Float,
    modifier: Modifier = Modifier,
    color: Color = ListColors.Ink,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: Float = fontSize * 1.4f,
    medium: Boolean = false
) {
    // The ellipsis only appears once maxLines is reached or the text overflows its bounds.
    BasicText(
        text = text,
        modifier = modifier,
        style = listStyle(fontSize, color, bold, lineHeight, medium),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}

private fun listStyle(
    size: Float,
    color: Color,
    strong: Boolean = false,
    lineHeight: Float = size * 1.4f,
    medium: Boolean = false
): TextStyle {
    // Turning off font padding stops Android adding extra space above and below the text, so
    // lineHeight alone sets the spacing.
    return TextStyle(
        color = color,
        fontSize = size.sp,
        fontWeight = if (strong) FontWeight.SemiBold else if (medium) FontWeight.Medium else FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = lineHeight.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
}

// Non-positive timestamps mean the time was never recorded.
private fun evidenceDate(timestamp: Long): String {
    if (timestamp <= 0L) return "时间未记录"
    // Uses the device's current time zone, so one timestamp can show different clock times on
    // devices in different zones; the pattern gives a 24-hour clock.
    return Instant.ofEpochMilli(timestamp)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}

/*
 * Fixed ARGB colors, visible only inside this file because the object is private.
 */
private object ListColors {
    val Primary = Color(0xFF4944CE)

    val Ink = Color(0xFF122B60)

    val Secondary = Color(0xFF7080A4)

    val Background = Color(0xFFF5F7FF)
}

// The action button of the record dialog, shared with the evidence detail screens.
@Composable
fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The background colour differs when disabled, and a disabled clickable ignores taps; the
    // minimum height is 48 dp.
    BasicText(
        label,
        Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(if (enabled) 0xFFD9E9FC else 0xFFE9EDF2))
            .clickable(enabled, role = Role.Button, onClick = onClick).padding(12.dp),
    )
}
