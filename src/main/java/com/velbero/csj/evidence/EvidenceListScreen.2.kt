/*
 * Builds the state for an account's evidence list by observing either cloud-only or all records
 * from the repository while refreshing the cloud copy in the background. A single counter,
 * resumeCount, drives both jobs: raising it rebuilds the observed flow and reruns the refresh. The
 * counter rises on every resume after the first and on retry. Load and refresh errors are kept
 * apart, and the load error wins when both exist.
 */
package com.velbero.csj.evidence

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.OriginalStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

// Observes local or cloud records, refreshes from the cloud, keeps the error
// and retry state, and passes it all to the list content.
@Composable
private fun EvidenceListRoute(
    accountId: String,
    repository: EvidenceRepository,
    remoteOnly: Boolean,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    bottomNavigation: @Composable (Modifier, Float) -> Unit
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
