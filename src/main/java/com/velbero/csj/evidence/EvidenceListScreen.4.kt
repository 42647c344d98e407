/*
 * Renders the evidence list screen: a title, search field, storage tabs, media-type chips,
 * notices, a count header and a pull-to-refresh list, with an optional bottom bar laid over the
 * bottom edge. The search text, storage tab and type filter are local state. When any of them or
 * the inputs change, buildEvidenceListSelection recomputes one selection, whose counts feed the
 * tabs and whose records feed the header count and buildListContent. Every size is multiplied by a
 * width-derived scale so proportions hold up to a 520 dp column. A nested scroll connection keeps
 * a pixel pull offset that moves the list and, on release past a threshold, calls onRefresh.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.velbero.csj.data.EvidenceMediaType

/**
 * A null records value means the list is still loading: the tabs get loading = true and the count
 * header shows a dash instead of a number. bottomBar, when given, receives a positioned modifier
 * and the current scale.
 */
@Composable
fun EvidenceListContent(
    records: List<EvidenceIndexItem>?,
    currentUserAlias: String?,
    showSwitchedNotice: Boolean,
    syncFailureMessage: String?,
    syncInProgress: Boolean,
    onRefresh: () -> Unit,
    onOpenEvidence: (EvidenceIndexItem) -> Unit,
    bottomBar: (@Composable (Modifier, Float) -> Unit)? = null,
) {
    val focusManager = LocalFocusManager.current
    val listState = rememberLazyListState()
    // These three filters are held with remember, so they reset to their defaults whenever this
    // composable leaves composition.
    var searchQuery by remember { mutableStateOf("") }
    var selectedStorage by remember { mutableStateOf(EvidenceStorage.ALL) }
    // Null means no type filter and matches the first chip, labelled "全部".
    var selectedType by remember { mutableStateOf<EvidenceMediaType?>(null) }
    // The selection is rebuilt only when one of these five keys changes, so recompositions caused
    // by the pull offset do not refilter the records.
    val selection = remember(
        records,
        currentUserAlias,
        selectedStorage,
        searchQuery,
        selectedType,
    ) {
        buildEvidenceListSelection(
            records = records,
            currentUserAlias = currentUserAlias,
            storage = selectedStorage,
            query = searchQuery,
            mediaType = selectedType,
        )
    }

    BoxWithConstraints(
        modifier = Modifier
            .testTag("csj_main_screen")
            .fillMaxSize()
            .background(ListColors.background),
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
        val bottomBarReserve = if (bottomBar == null) {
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
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                scale = scale,
            )
            Spacer(Modifier.height(21.5f * scale.dp))
            // Choosing a tab, like choosing a chip below, forces focus off the search field so the
            // keyboard closes.
            StorageTabs(
                selected = selectedStorage,
                counts = selection.counts,
                loading = records == null,
                scale = scale,
                onSelect = { storage ->
                    selectedStorage = storage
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
                    selected = selectedType == null,
                    scale = scale,
                    onClick = {
                        selectedType = null
                        focusManager.clearFocus(force = true)
                    },
                )
                // One chip per EvidenceMediaType entry, in declaration order, labelled with the
                // type's label minus a fixed suffix.
                EvidenceMediaType.entries.forEach { type ->
                    TypeChip(
                        label = type.evidenceTypeLabel.removeSuffix("取证"),
                        selected = selectedType == type,
                        scale = scale,
                        onClick = {
                            selectedType = type
                            focusManager.clearFocus(force = true)
                        },
                    )
                }
            }

            Spacer(Modifier.height(17f * scale.dp))
            StorageNotice(
                storage = selectedStorage,
                scale = scale,
            )
            if (showSwitchedNotice) {
                ListText(
                    text = "同账号换机视图 · 仅展示云端记录",
                    fontSize = 12f * scale,
                    modifier = Modifier.padding(horizontal = 20.dp * scale, vertical = 6.dp),
                    color = ListColors.secondary,
                )
            }
            // The row shows while syncing or after a failure. If both hold, the failure message is
            // shown instead of the in-progress text.
            if (syncFailureMessage != null || syncInProgress) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 20.dp * scale, vertical = 6.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val message = syncFailureMessage ?: "正在更新云端记录…"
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
                        color = ListColors.secondary,
                    )
                    // Retry appears only on failure and calls onRefresh directly, so it is not
                    // blocked while syncInProgress is true.
                    if (syncFailureMessage != null) {
                        ListText(
                            text = "重试",
                            fontSize = 13f * scale,
                            modifier = Modifier
                                .clickable(
                                    onClick = onRefresh,
                                    role = Role.Button,
                                )
                                .padding(8.dp),
                            color = ListColors.primary,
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
                    text = when (selectedStorage) {
                        EvidenceStorage.ALL -> "全部证据"
                        EvidenceStorage.LOCAL -> "本地证据"
                        EvidenceStorage.CLOUD -> "云端证据"
                    },
                    fontSize = 18.5f * scale,
                    bold = true,
                )
                ListText(
                    text = if (records == null) "—" else "${selection.records.size}条",
                    fontSize = 17f * scale,
                    color = ListColors.secondary,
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
            val connection = remember(listState, syncInProgress, pullThreshold) {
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
                            if (!syncInProgress && pullOffset.value >= pullThreshold) {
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
                    val refreshing = pullOffset.value >= pullThreshold
                    ListText(
                        text = if (refreshing) "松开刷新" else "下拉刷新",
                        fontSize = 13f,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(8.dp),
                        color = ListColors.secondary,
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
                    // The list content gets the same selection and filters as the header. Its
                    // search and type callbacks write the same state, so changes from either place
                    // refilter both.
                    buildListContent(
                        records = records,
                        syncStatusInProgress = syncInProgress,
                        selection = selection,
                        selectedStorage = selectedStorage,
                        syncFailureMessage = syncFailureMessage,
                        searchQuery = searchQuery,
                        selectedType = selectedType,
                        showSwitchedNotice = showSwitchedNotice,
                        scale = scale,
                        onOpenEvidence = onOpenEvidence,
                        onRefresh = onRefresh,
                        onSearchChanged = { searchQuery = it },
                        onTypeSelected = { selectedType = it },
                        focusManager = focusManager,
                    )
                }
            }
        }

        // Placed after the column inside the outer box, the bar is drawn on top of the list. It
        // sits a scaled 5 dp above the navigation bar, is at most 504 dp wide, and is inset a
        // scaled 8 dp on each side.
        bottomBar?.invoke(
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
