/*
 * Runs one photo-evidence capture session as a state machine published through a StateFlow. The
 * session moves from permission checks to an environment inspection, then to the camera view, the
 * photo itself and a timestamp request through the repository. Long steps run in activeJob on
 * viewModelScope, and starting a new step usually replaces that job. Location lookups run
 * separately in locationJob and feed a second StateFlow. pendingEvidenceId and
 * canReleaseRetryDraft carry one photo across states, so resumed or retried requests submit the
 * same evidence. CaptureNetworkRetry schedules network retries that call back into
 * requestTimestamp.
 */
package com.velbero.csj.capture

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velbero.csj.capture.device.CameraController
import com.velbero.csj.capture.device.IntegrityCheck
import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.data.BusinessFailure
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.data.files.LocalCapture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives a single photo capture session: permissions, environment check, capture and timestamp request.
 */
class CaptureViewModel(
    private val accountId: String,
    private val repository: EvidenceRepository,
    private val platform: PlatformChecks,
    private val hasPermissions: () -> Boolean,
    private val hasStoragePermission: () -> Boolean,
    private val hasLocationPermission: () -> Boolean,
    private val allowSimulatedEnvironment: Boolean,
    resumeEvidenceId: String?,
) : ViewModel() {
    /**
     * The flag is true when the session resumes an existing evidence id, so the first permission
     * view already knows a photo is pending.
     */
    private val mutableState = MutableStateFlow<CaptureState>(CaptureState.Permissions(resumeEvidenceId != null))
    val state: StateFlow<CaptureState> = mutableState.asStateFlow()

    private val mutableLocation = MutableStateFlow<PhotoLocationState>(PhotoLocationState.Idle)
    val location: StateFlow<PhotoLocationState> = mutableLocation.asStateFlow()

    /**
     * Built on viewModelScope; submit schedules and resets it, and retryNow triggers it early.
     */
    private val networkRetry = CaptureNetworkRetry(viewModelScope)
    /**
     * Holds the current session step; checkEnvironment, takePhoto, requestTimestamp and
     * cancelNetworkRetry replace it, and losing permissions cancels it.
     */
    private var activeJob: Job? = null
    private var locationJob: Job? = null
    /**
     * Non-null while a photo awaits its timestamp; submit and finishNetworkRetry clear it once the
     * request ends or the draft is released.
     */
    private var pendingEvidenceId = resumeEvidenceId
    /**
     * True only after takePhoto starts in this session. It makes requestTimestamp skip the
     * pre-submit query by default, and it lets finishNetworkRetry release the draft.
     */
    private var canReleaseRetryDraft = false

    /**
     * Has two paths. With a pending evidence id, only storage permission matters, and a
     * Permissions state resumes the timestamp request. Otherwise all permissions are needed, and a
     * Permissions state moves on to a real environment check.
     */
    fun refreshPermissions() {
        val current = state.value
        // Ending and exit states are final for this session, so permission changes no longer move
        // them.
        if (current is CaptureState.EndingRetry ||
            current is CaptureState.Exit
        ) return
        val pendingEvidence = pendingEvidenceId
        // While TakingPhoto, the full-permission branch applies even if an id is pending.
        if (pendingEvidence != null && current !is CaptureState.TakingPhoto) {
            if (!hasStoragePermission()) {
                // Revoking permission during the network countdown does not lose the local original;
                // once it expires, the state machine returns safely to the permission view.
                if (current !is CaptureState.Retry) {
                    // Clearing the flag protects the draft after a revoke mid-request: the later
                    // resume queries before submitting, and finishNetworkRetry keeps the photo.
                    if (current == CaptureState.Requesting) canReleaseRetryDraft = false
                    activeJob?.cancel()
                    // Permissions(true) keeps the pending id, so granting storage again resumes
                    // the request below.
                    mutableState.value = CaptureState.Permissions(true)
                }
                return
            }
            if (current is CaptureState.Permissions) requestTimestamp(pendingEvidence)
        } else {
            if (!hasPermissions()) {
                activeJob?.cancel()
                mutableState.value = CaptureState.Permissions()
                return
            }
            if (state.value is CaptureState.Permissions) checkEnvironment(simulated = false)
        }
    }

    /**
     * Simulated requests are ignored unless allowed at construction; any in-flight step is
     * cancelled and replaced.
     */
    fun checkEnvironment(simulated: Boolean) {
        if (simulated && !allowSimulatedEnvironment) return
        if (!hasPermissions()) {
            mutableState.value = CaptureState.Permissions()
            return
        }
        activeJob?.cancel()
        mutableState.value = CaptureState.Checking
        activeJob = viewModelScope.launch {
            val result = inspectEnvironment(simulated)
            mutableState.value = CaptureState.Environment(result)
        }
    }

    fun startCamera() {
        // Needs a finished environment check whose result allows capture; otherwise the call does
        // nothing.
        val environment = state.value as? CaptureState.Environment ?: return
        if (environment.checked.canCapture) {
            mutableState.value = CaptureState.Camera(environment.checked)
        }
    }

    /**
     * Works only in the camera view; an older lookup is cancelled before a new one starts.
     */
    fun refreshLocation() {
        if (state.value !is CaptureState.Camera) return
        locationJob?.cancel()
        if (!hasLocationPermission()) {
            mutableLocation.value = PhotoLocationState.Idle
            return
        }
        mutableLocation.value = PhotoLocationState.Locating
        locationJob = viewModelScope.launch {
            val result = platform.location(LOCATION_REFRESH_TIMEOUT_MILLIS)
            // A missing fix is reported as unavailable; it does not block capture.
            mutableLocation.value = result?.let {
                // obtainedAt uses elapsedRealtime, a monotonic clock, so the freshness check in
                // takePhoto ignores wall-clock changes.
                PhotoLocationState.Located(
                    it,
                    SystemClock.elapsedRealtime(),
                )
            } ?: PhotoLocationState.Unavailable
        }
    }

    /**
     * Re-checks permissions and the environment, picks a location, prepares and persists a draft,
     * then submits it with no pre-submit query. The draft variable holds a prepared but not yet
     * persisted draft, so finally can clean it up on failure or cancellation.
     */
    fun takePhoto(controller: CameraController) {
        val camera = state.value as? CaptureState.Camera ?: return
        canReleaseRetryDraft = true
        mutableState.value = CaptureState.TakingPhoto(camera.checked)
        activeJob = viewModelScope.launch {
            var draft: LocalCapture? = null
            try {
                if (!hasPermissions()) {
                    mutableState.value = CaptureState.Permissions()
                    return@launch
                }
                val environment = inspectEnvironment(camera.checked.simulated)
                if (!hasPermissions()) {
                    mutableState.value = CaptureState.Permissions()
                    return@launch
                }
                // The check repeats right before capture. Any result not equal to the one the user
                // confirmed sends them back to the Environment view, even if it still allows
                // capture.
                if (!environment.canCapture || environment != camera.checked) {
                    mutableState.value = CaptureState.Environment(environment, "设备环境发生变化，请重新确认。")
                    return@launch
                }
                // A running refresh is stopped; the point is chosen here instead.
                locationJob?.cancel()
                val cachedLocation = (location.value as? PhotoLocationState.Located)
                    ?.takeIf {
                        // A fix obtained 25 000 ms ago is reused. One 31 000 ms old is dropped,
                        // and platform.location() is called without a timeout argument.
                        SystemClock.elapsedRealtime() - it.obtainedAt <= LOCATION_MAX_AGE_MILLIS
                    }
                // A fresh cached fix is reused; otherwise a new one is requested, if permitted.
                val locationPoint = if (hasLocationPermission()) {
                    cachedLocation?.point ?: platform.location()
                } else {
                    null
                }
                // Wall-clock capture time, unlike the monotonic clock used for location age.
                val capturedAt = System.currentTimeMillis()
                // NonCancellable ensures that a draft created here is assigned to draft and
                // reaches cleanup, even if the job is cancelled during the call.
                val prepared = withContext(NonCancellable) {
                    repository.preparePhotoDraft(accountId, capturedAt, locationPoint).also { draft = it }
                }
                controller.takePhoto(prepared.jpeg)
                // Set before persisting, so a storage revoke during Requesting can resume this id.
                pendingEvidenceId = prepared.id
                mutableState.value = CaptureState.Requesting
                withContext(NonCancellable) {
                    repository.persistPhotoDraft(accountId, prepared)
                }
                // The persisted draft is no longer cleaned up here.
                draft = null
                submit(
                    evidenceId = prepared.id,
                    queryBeforeSubmit = false,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Rethrows if the job was cancelled, so a cancelled session is not shown as
                // Failed.
                currentCoroutineContext().ensureActive()
                fail(error, "无法完成拍照，请返回后重试。")
            } finally {
                draft?.let {
                    withContext(NonCancellable) {
                        repository.cleanupIncomplete(accountId, it)
                    }
                }
            }
        }
    }

    /**
     * In Retry, this skips the remaining countdown. In RecoverMaterials, it resubmits the pending
     * id with a pre-submit query.
     */
    fun retryNow() {
        val retry = state.value
        if (retry is CaptureState.Retry) {
            networkRetry.retryNow()
        } else if (retry is CaptureState.RecoverMaterials) {
            pendingEvidenceId?.let {
                requestTimestamp(it, queryBeforeSubmit = true)
            }
        }
    }

    /**
     * By default a query precedes submission unless the photo was taken in this session, as when
     * resuming a saved evidence id.
     */
    private fun requestTimestamp(
        evidenceId: String,
        queryBeforeSubmit: Boolean = canReleaseRetryDraft.not(),
    ) {
        if (!hasStoragePermission()) {
            mutableState.value = CaptureState.Permissions(true)
            return
        }
        mutableState.value = CaptureState.Requesting
        activeJob = viewModelScope.launch {
            submit(
                evidenceId = evidenceId,
                queryBeforeSubmit = queryBeforeSubmit,
            )
        }
    }

    /**
     * Acts only from Retry with a pending id: it stops retries, shows EndingRetry, then releases
     * or keeps the draft.
     */
    fun cancelNetworkRetry() {
        if (state.value !is CaptureState.Retry) return
        val evidenceId = pendingEvidenceId ?: return
        networkRetry.reset()
        mutableState.value = CaptureState.EndingRetry
        activeJob = viewModelScope.launch {
            finishNetworkRetry(evidenceId)
        }
    }

    /**
     * Returning true consumes the back action for in-progress, retry, review and exit states.
     */
    fun interceptBack(): Boolean = state.value.let {
        it is CaptureState.Retry ||
            it is CaptureState.TakingPhoto ||
            it == CaptureState.Requesting ||
            it == CaptureState.EndingRetry ||
            it is CaptureState.Review ||
            it is CaptureState.Exit
    }

    /**
     * Cancels every job in viewModelScope, including location lookups, and coroutines launched on
     * it afterwards do not run.
     */
    fun leave() {
        viewModelScope.cancel()
    }

    private suspend fun inspectEnvironment(simulated: Boolean): CheckedEnvironment =
        withContext(Dispatchers.IO) {
            // Simulated results are marked so they stay distinguishable from hardware checks.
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
        }

    /**
     * Calls resumePhoto and maps its result or failure type to the next state. A null record
     * clears the id and re-runs refreshPermissions, which then starts a fresh environment check if
     * all permissions hold.
     */
    private suspend fun submit(evidenceId: String, queryBeforeSubmit: Boolean) {
        try {
            val record = repository.resumePhoto(
                accountId,
                evidenceId,
                queryBeforeSubmit,
                platform::hasActiveNetwork,
            )
            networkRetry.reset()
            pendingEvidenceId = null
            if (record == null) {
                mutableState.value = CaptureState.Permissions()
                refreshPermissions()
            } else {
                mutableState.value = CaptureState.Review(record.id)
            }
        } catch (error: UnknownTimestampResult) {
            // The outcome is unknown, so the session ends without retrying.
            networkRetry.reset()
            mutableState.value = CaptureState.Exit(
                "时间戳申请结果待确认，请从首页继续处理拍照。",
            )
        } catch (error: RetryableServiceFailure) {
            // Each scheduled retry shows Retry and then calls requestTimestamp. With its default
            // argument, that call queries first unless the photo was taken here.
            val scheduled = networkRetry.schedule(
                error.message ?: "暂时无法连接时间戳服务，照片已保留。",
                { retry -> mutableState.value = CaptureState.Retry(retry) },
                { requestTimestamp(evidenceId) },
            )
            if (!scheduled) {
                // No retry left: end the session.
                networkRetry.reset()
                mutableState.value = CaptureState.EndingRetry
                finishNetworkRetry(
                    evidenceId,
                    message = "三次重试后仍未取得时间戳，照片原件已保留。",
                )
            }
        } catch (error: LocalMaterialFailure) {
            Log.w(TAG, "Timestamp material needs local recovery", error)
            // The pending id stays set, so retryNow can resubmit it from this state.
            mutableState.value = CaptureState.RecoverMaterials(
                error.message ?: "暂时无法写入时间戳凭证。",
            )
        } catch (error: BusinessFailure) {
            Log.w(TAG, "Timestamp request was rejected", error)
            mutableState.value = CaptureState.Exit(error.message ?: "时间戳申请失败。")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, "时间戳申请暂时无法完成。")
        }
    }

    private suspend fun finishNetworkRetry(evidenceId: String, message: String? = null) {
        // A failure here ends in Failed rather than Exit, and pendingEvidenceId stays set.
        try {
            // Only a draft taken in this session is released; a resumed one is kept.
            if (canReleaseRetryDraft) repository.releaseUnsubmittedPhoto(accountId, evidenceId)
            pendingEvidenceId = null
            mutableState.value = CaptureState.Exit(message)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, "无法清理本次拍照的申请记录，照片原件已保留。")
        }
    }

    /**
     * Example: message "A" with an error message "B" becomes "A\nB"; a null or blank error message
     * leaves just "A".
     */
    private fun fail(error: Exception, message: String) {
        Log.w(TAG, message, error)
        val detail = error.message?.takeIf(String::isNotBlank)
        mutableState.value = CaptureState.Failed(detail?.let { "$message\n$it" } ?: message)
    }

    private companion object {
        const val TAG = "CsjCapture"
        /**
         * A cached fix older than 30 s is not reused; 8 s is the timeout given to manual
         * refreshes.
         */
        const val LOCATION_MAX_AGE_MILLIS = 30_000L
        const val LOCATION_REFRESH_TIMEOUT_MILLIS = 8_000L
    }
}
