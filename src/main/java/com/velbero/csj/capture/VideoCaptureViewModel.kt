/*
 * Runs one video capture from the permission and device checks through recording, finalizing and
 * timestamp registration, and publishes each step as a VideoState through state. The UI calls the
 * public methods, and camera callbacks come in through onRecordingEvent, which ignores any event
 * whose session is no longer the one held in active. While recording, monitor checks the device
 * and free storage every second and can stop the session. The Finalize event then clears active
 * and either discards a short, empty or failed file or fingerprints it and submits it. Network
 * gaps and retryable service errors go through networkRetry, which replays the same
 * TimestampAttempt until schedule refuses.
 */
package com.velbero.csj.capture

import android.media.MediaMetadataRetriever
import android.util.Log

import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.VideoCameraController
import com.velbero.csj.data.BusinessFailure
import com.velbero.csj.data.CaptureFingerprint
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.data.files.LocalVideoCapture

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * hasPermissions is called again at each entry point, so a permission revoked while the screen was
 * away is caught on the next call; allowSimulatedEnvironment gates the simulated path in
 * checkEnvironment.
 */
class VideoCaptureViewModel(
    internal val accountId: String,
    internal val repository: EvidenceRepository,
    internal val platform: PlatformChecks,
    internal val hasPermissions: () -> Boolean,
    internal val allowSimulatedEnvironment: Boolean,
) : ViewModel() {
    internal val mutableState = MutableStateFlow<VideoState>(VideoState.Permissions)
    val state: StateFlow<VideoState> = mutableState.asStateFlow()
    /**
     * Holds the last location given to updateLocation; submit reads it lazily through a lambda, so
     * registration uses the location current at submit time, not at capture time.
     */
    private val mutableLatestLocation = MutableStateFlow<GeoPoint?>(null)
    val latestLocation: StateFlow<GeoPoint?> = mutableLatestLocation.asStateFlow()
    private val networkRetry = CaptureNetworkRetry(viewModelScope)
    /**
     * Set only by enterForeground and leaveForeground; start refuses to run while it is false, and
     * finalize reads it to decide whether to re-check the environment after an interrupted
     * recording.
     */
    internal var foreground = false
    /**
     * Non-null from just before camera.start until finalize or a failed start clears it; every
     * async path compares its own session to it by identity before touching state.
     */
    internal var active: ActiveRecording? = null
    private var monitoring: Job? = null
    private var preparation: Job? = null

    /**
     * Per-recording data kept apart from the view model fields, so a late callback or monitor loop
     * for an old session can be told apart by reference.
     */
    internal class ActiveRecording(
        val capture: LocalVideoCapture,
        val capturedAt: Long,
        val useLocation: Boolean,
        val camera: VideoCameraController,
        val simulated: Boolean,
        val dark: Boolean,
    ) {
        val finalization = VideoFinalization()
        var recording: Recording? = null
        /**
         * Set when the app leaves the foreground mid-recording; finalize then deletes the file and
         * returns to the environment check instead of submitting.
         */
        var interrupted = false
        /**
         * Guards against handling Finalize twice and tells the monitor loop to exit.
         */
        var finalizeReceived = false
        /**
         * Lets stop show Finalizing even though the environment block would otherwise keep the
         * EnvironmentChanged message on screen.
         */
        var environmentAcknowledged = false
    }

    /**
     * Keeps everything a resubmission needs, so retries still work after active has been cleared
     * and the fingerprint is computed only once.
     */
    private data class TimestampAttempt(
        val capture: LocalVideoCapture,
        val capturedAt: Long,
        val useLocation: Boolean,
        val fingerprint: CaptureFingerprint,
    )

    fun enterForeground() {
        foreground = true
        if (active == null) {
            // With no session running, a revoked permission drops Ready or Environment back to
            // Permissions; the next check then restarts the environment check once permission is
            // granted.
            if (!hasPermissions() && (state.value is VideoState.Ready ||
                    state.value is VideoState.Environment)
            ) {
                mutableState.value = VideoState.Permissions
            }
            if (state.value == VideoState.Permissions && hasPermissions()) {
                checkEnvironment(simulated = false)
            }
        }
    }

    fun leaveForeground() {
        foreground = false
        val session = active
        if (session != null) {
            // Marked before stopping so the coming Finalize event cleans up rather than submits.
            session.interrupted = true
            stop(session)
            return
        }
        // Cancelling the preparation job covers the window before a session exists; once active is
        // set, the branch above handles it.
        if (state.value == VideoState.Preparing) preparation?.cancel()
    }

    fun checkEnvironment(simulated: Boolean) {
        // Simulated requests are dropped silently unless the build allows them.
        if (simulated && !allowSimulatedEnvironment) return
        if (!hasPermissions()) {
            mutableState.value = VideoState.Permissions
            return
        }
        mutableState.value = VideoState.Checking
        // inspect runs on the IO dispatcher, so Checking stays visible until the integrity result
        // arrives.
        viewModelScope.launch { mutableState.value = VideoState.Environment(inspect(simulated)) }
    }

    fun openPreview() {
        val environment = state.value as? VideoState.Environment ?: return
        // A failed check leaves the Environment state in place so the UI can keep showing its
        // reasons.
        if (environment.checked.canCapture) {
            mutableState.value = VideoState.Ready(environment.checked.simulated)
        }
    }
    fun updateLocation(location: GeoPoint?) {
        mutableLatestLocation.value = location
    }
    fun start(
        camera: VideoCameraController,
        dark: Boolean,
        useLocation: Boolean,
    ) {
        val ready = state.value as? VideoState.Ready ?: return
        if (!foreground || !hasPermissions()) return
        // Each new recording gets a fresh retry budget.
        networkRetry.reset()
        // Clears any stale location so it cannot appear in later state when location is off.
        if (!useLocation) updateLocation(null)
        mutableState.value = VideoState.Preparing
        preparation = viewModelScope.launch {
            val capture = try {
                prepareCapture(this@VideoCaptureViewModel, System.currentTimeMillis()) {}
            } catch (error: CancellationException) {
                // Leaving the app cancels the preparation; Ready comes back for the next start.
                if (state.value == VideoState.Preparing) mutableState.value = ready
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Unable to prepare video file", error)
                null
            } ?: run {
                mutableState.value = VideoState.Failed("录像文件不可用，请从首页继续处理录像。")
                return@launch
            }
            val recordingSession = ActiveRecording(
                capture,
                System.currentTimeMillis(),
                useLocation,
                camera,
                ready.simulated,
                dark,
            )
            // Set before camera.start because onRecordingEvent drops events unless active is this
            // session.
            active = recordingSession
            try {
                camera.start(
                    capture,
                    dark,
                    { event -> onRecordingEvent(recordingSession, event) },
                )?.let {
                    // A null from camera.start means the recording never began: the partial file
                    // is removed and the state becomes Exit if the app was left during start, or
                    // Failed otherwise.
                    active?.recording = it
                } ?: run {
                    val session = active
                    active = null
                    cleanupIncomplete(capture)
                    if (session?.interrupted == true) {
                        mutableState.value = VideoState.Exit
                    } else {
                        mutableState.value = ready
                        mutableState.value = VideoState.Failed("录像启动失败，请检查相机后重新进入。")
                    }
                }
            } catch (error: Exception) {
                // Same cleanup as a null start, but the error is logged through fail.
                val session = active
                active = null
                cleanupIncomplete(capture)
                if (session?.interrupted == true) {
                    mutableState.value = VideoState.Exit
                } else {
                    mutableState.value = ready
                    fail(error, "录像启动失败，无法继续录像。")
                }
            }
        }
    }

    fun requestManualStop() {
        val current = state.value as? VideoState.RecordingVideo ?: return
        // Only the first prompt wins; a size-limit prompt already on screen is not replaced by the
        // user prompt.
        if (current.prompt == null) {
            mutableState.value = current.copy(prompt = StopPrompt.USER)
        }
    }

    fun continueRecording() {
        val current = state.value as? VideoState.RecordingVideo ?: return
        // The user can dismiss only their own prompt; a SIZE_LIMIT prompt cannot be continued
        // past.
        if (current.prompt == StopPrompt.USER) {
            mutableState.value = current.copy(prompt = null)
        }
    }
    fun finishRecording() {
        val current = state.value as? VideoState.RecordingVideo ?: return
        // Stopping needs a visible prompt, so every finish goes through a confirmation first.
        if (current.prompt != null) {
            active?.let { stop(it) }
        }
    }
    fun acknowledgeEnvironmentChange() {
        if (state.value !is VideoState.EnvironmentChanged) return
        // If the session already ended, acknowledging just leaves the screen.
        val session = active ?: run {
            mutableState.value = VideoState.Exit
            return
        }
        session.environmentAcknowledged = true
        stop(session)
        // Set directly because stop may return early when a stop was already requested, which
        // would leave EnvironmentChanged showing.
        mutableState.value = VideoState.Finalizing()
    }

    fun setDark(dark: Boolean) {
        val current = state.value as? VideoState.RecordingVideo ?: return
        if (current.prompt == null) mutableState.value = current.copy(dark = dark)
    }
    fun snapshot() {
        val session = active ?: return
        val current = state.value as? VideoState.RecordingVideo ?: return
        // Frames are refused while one is in progress, while a stop prompt is open, or in dark
        // mode.
        if (current.takingFrame || current.prompt != null || current.dark) return
        mutableState.value = current.copy(takingFrame = true, frameStatus = null)
        viewModelScope.launch {
            try {
                val result = session.camera.saveGalleryFrame()
                // The result is applied only if a session still exists and the screen is still
                // recording; otherwise it is dropped.
                active?.let {
                    val value = state.value as? VideoState.RecordingVideo
                    if (value != null) {
                        mutableState.value = value.copy(
                            takingFrame = false,
                            frameStatus = if (result != null) "已加水印保存到系统相册"
                            else "水印保存失败，未生成照片",
                        )
                    }
                }
            } catch (error: Exception) {
                active?.let {
                    val value = state.value as? VideoState.RecordingVideo
                    if (value != null) {
                        Log.w(TAG, "Unable to caption video frame", error)
                        mutableState.value = value.copy(
                            takingFrame = false,
                            frameStatus = "水印保存失败，未生成照片",
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns true to consume the back press: during recording it opens the stop prompt, and
     * during preparation, finalizing, requesting or retry it blocks navigation.
     */
    fun interceptBack(): Boolean {
        val current = state.value
        if (current is VideoState.RecordingVideo) {
            requestManualStop()
            return true
        }
        return current == VideoState.Preparing ||
            current is VideoState.EnvironmentChanged ||
            current is VideoState.Finalizing ||
            current == VideoState.Requesting ||
            current is VideoState.Retry
    }
    fun retryNow() = networkRetry.retryNow()

    fun cancelRetry() {
        if (state.value !is VideoState.Retry) return
        networkRetry.reset()
        mutableState.value = VideoState.Exit
    }

    internal fun onRecordingEvent(session: ActiveRecording, event: VideoRecordEvent) {
        // Events from a replaced or finished session are ignored.
        if (active !== session) return
        when (event) {
            is VideoRecordEvent.Start -> {
                val finalization = session.finalization
                // A Start that arrives after a stop was already requested, such as when the app
                // was left during preparation, shows no recording UI and starts no monitor.
                if (!finalization.stopRequested) {
                    mutableState.value = VideoState.RecordingVideo(session.dark)
                    monitor(session)
                }
            }

            is VideoRecordEvent.Status -> {
                val current = state.value as? VideoState.RecordingVideo ?: return
                val stats = event.recordingStats
                // For example, recordedDurationNanos of 2_500_000_000 gives 2500 ms; once
                // numBytesRecorded reaches 3_500_000_000 the prompt becomes SIZE_LIMIT and stays
                // that way on later updates.
                mutableState.value = current.copy(
                    elapsedMillis =
                        stats.recordedDurationNanos / 1_000_000,
                    prompt = if (stats.numBytesRecorded >= MAXIMUM_VIDEO_BYTES) {
                        StopPrompt.SIZE_LIMIT
                    } else {
                        current.prompt
                    },
                )
            }

            is VideoRecordEvent.Finalize -> finalize(session, event)
            else -> Unit
        }
    }

    private fun stop(session: ActiveRecording, message: String = "正在结束录像…") {
        val finalization = session.finalization
        // requestStop decides whether this call goes on; otherwise nothing changes.
        if (!finalization.requestStop()) return
        // While the environment is blocked and not yet acknowledged, the EnvironmentChanged
        // message stays on screen instead of Finalizing.
        if (!session.finalization.environmentBlocked || session.environmentAcknowledged) {
            mutableState.value = VideoState.Finalizing(message)
        }
        session.recording?.stop()
    }

    // Checks the recording environment and the free storage once per interval while the session is active.
    private fun monitor(session: ActiveRecording) {
        monitoring?.cancel()
        monitoring = viewModelScope.launch {
            if (active !== session || session.finalizeReceived) return@launch
            // The first check waits one interval after Start; finalizeReceived is checked after
            // every suspension because Finalize can arrive during any delay or IO call.
            delay(CHECK_INTERVAL_MILLIS)
            if (session.finalizeReceived) return@launch
            var watched = environmentChange(session)
            while (true) {
                if (watched != null && active === session) {
                    // Flagging does not stop the recording; it only publishes EnvironmentChanged,
                    // and the stop follows when the user acknowledges.
                    flagEnvironment(session, watched)
                }
                if (session.finalizeReceived) return@launch
                // Reads usable space of the capture's parent directory, or of the file itself when
                // there is no parent.
                val available = withContext(Dispatchers.IO) {
                    (session.capture.file.parentFile ?: session.capture.file).usableSpace
                }
                if (active === session &&
                    !session.finalizeReceived &&
                    available < MINIMUM_FREE_BYTES
                ) {
                    // Leaving the loop is the only path to the storage stop below, taken when less
                    // than 200_000_000 bytes remain.
                    break
                }
                if (active !== session || session.finalizeReceived) return@launch
                delay(CHECK_INTERVAL_MILLIS)
                if (session.finalizeReceived) return@launch
                watched = environmentChange(session)
            }
            stop(session, "剩余存储空间不足 200 MB，正在结束录像…")
        }
    }

    private fun finalize(session: ActiveRecording, event: VideoRecordEvent.Finalize) {
        if (session.finalizeReceived) return
        session.finalizeReceived = true
        val monitor = monitoring
        if (!session.finalization.environmentBlocked &&
            state.value !is VideoState.Finalizing
        ) {
            mutableState.value = VideoState.Finalizing()
        }
        viewModelScope.launch {
            try {
                withContext(NonCancellable) {
                    // The monitor is cancelled and awaited under NonCancellable, so it cannot flag
                    // or stop this session after active is cleared.
                    monitor?.cancelAndJoin()
                    if (active === session) active = null
                }
                if (session.interrupted) {
                    cleanupIncomplete(session.capture)
                    withContext(NonCancellable) { session.camera.release(session.capture) }
                    // active was just cleared, so this mainly tests foreground: in the foreground
                    // the environment is checked again with the session's simulated flag, and
                    // otherwise the screen goes back to Permissions.
                    if (active == null && foreground) {
                        checkEnvironment(session.simulated)
                    } else {
                        mutableState.value = VideoState.Permissions
                    }
                    return@launch
                }
                // A recording is discarded when the event has an error, it lasts under 1000 ms, or
                // the file has no bytes; otherwise finalizeRecording decides on the timestamp.
                if (event.hasError() ||
                    session.capture.durationMillis() < 1_000 ||
                    session.capture.file.length() <= 0
                ) {
                    withContext(NonCancellable) {
                        cleanupIncomplete(session.capture)
                        session.camera.release(session.capture)
                    }
                    // The message tells a recorder error apart from a recording that produced no
                    // usable file.
                    mutableState.value = VideoState.Failed(
                        if (event.hasError()) {
                            "录像未保存，请检查相机后重试。"
                        } else {
                            "未生成有效录像，所选位置的已有文件未被覆盖。"
                        },
                    )
                    return@launch
                }
                finalizeRecording(null, this@VideoCaptureViewModel, session, event)
            } catch (error: Exception) {
                // Cleanup and release run under NonCancellable so a cancelled job still removes
                // the partial file; a release error is reported but then replaced by the main
                // failure below.
                withContext(NonCancellable) {
                    monitor?.cancelAndJoin()
                    if (active === session) {
                        active = null
                    }
                    cleanupIncomplete(session.capture)
                    try {
                        session.camera.release(session.capture)
                    } catch (releaseError: Exception) {
                        fail(releaseError, "释放相机文件失败，请重新进入后继续处理。")
                    }
                }
                fail(
                    error,
                    if (error is CancellationException) {
                        "提交被中断，录像未生成时间凭证。"
                    } else {
                        "录像处理失败，请从首页继续处理本地文件。"
                    },
                )
                // Cancellation is rethrown after the UI is updated so the coroutine still ends as
                // cancelled.
                if (error is CancellationException) throw error
            }
        }
    }
    internal suspend fun applyTimestamp(session: ActiveRecording) {
        mutableState.value = VideoState.Requesting
        try {
            // The fingerprint is computed once here and carried in the attempt for every retry.
            val fingerprint = repository.videoFingerprint(accountId, session.capture.file)
            submit(TimestampAttempt(session.capture, session.capturedAt, session.useLocation, fingerprint))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, "录像文件不可用，本次未申请时间戳。")
        }
    }

    private suspend fun submit(attempt: TimestampAttempt) {
        // With no network the attempt is queued at once without calling the repository.
        if (!platform.hasActiveNetwork()) {
            scheduleRetry(attempt, "当前未联网，录像已保留。请检查网络后重试。")
            return
        }
        try {
            val record = repository.registerVideo(
                accountId,
                attempt.capture,
                attempt.capturedAt,
                { if (attempt.useLocation) latestLocation.value else null },
                attempt.fingerprint,
                platform::hasActiveNetwork,
            )
            mutableState.value = VideoState.Review(record.id)
        } catch (error: UnknownTimestampResult) {
            mutableState.value = VideoState.Failed("时间戳申请结果待确认，请从首页继续处理录像。")
        } catch (error: RetryableServiceFailure) {
            scheduleRetry(attempt, "暂时无法连接时间戳服务，录像已保留。")
        } catch (error: LocalMaterialFailure) {
            fail(error, error.message ?: "无法写入时间戳凭证，请从首页继续处理录像。")
        } catch (error: BusinessFailure) {
            mutableState.value = VideoState.Rejected(error.message ?: "时间戳申请未通过。")
        }
    }

    private fun scheduleRetry(attempt: TimestampAttempt, message: String) {
        val scheduled = networkRetry.schedule(
            message,
            { mutableState.value = VideoState.Retry(it) },
            { retry(attempt) },
        )
        // When schedule returns false, the retry budget is used up and the state becomes a final
        // Rejected.
        if (!scheduled) {
            mutableState.value = VideoState.Rejected("三次重试后仍未取得时间戳，录像原件已保留。")
        }
    }

    private fun retry(attempt: TimestampAttempt) {
        // Requesting is shown at once, before the coroutine runs submit.
        mutableState.value = VideoState.Requesting
        viewModelScope.launch {
            try {
                submit(attempt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, "无法读取录像原件，本次录像无法继续申请。")
            }
        }
    }

    internal suspend fun inspect(simulated: Boolean): CheckedEnvironment = withContext(Dispatchers.IO) {
        // A simulated request passes only through inspectEnvironment, and only when the build
        // allows it; a real check also covers a call in progress.
        if (simulated) inspectEnvironment(true, this@VideoCaptureViewModel)
        else CheckedEnvironment(platform.recordingIntegrity(), false)
    }

    internal suspend fun environmentChange(session: ActiveRecording): String? {
        // Simulated sessions are never flagged, and once a session is blocked it is not checked
        // again.
        if (session.simulated || session.finalization.environmentBlocked) return null
        return withContext(Dispatchers.IO) {
            // Only the explanation of the first BLOCKED entry is returned; other statuses count as
            // no change.
            platform.recordingIntegrity()
                .firstOrNull { it.status == IntegrityStatus.BLOCKED }
                ?.explanation
        }
    }

    internal fun flagEnvironment(session: ActiveRecording, message: String) {
        // EnvironmentChanged is published only when blockForEnvironment returns true.
        if (session.finalization.blockForEnvironment()) {
            mutableState.value = VideoState.EnvironmentChanged(message)
        }
    }

    internal suspend fun cleanupIncomplete(capture: LocalVideoCapture) {
        // Runs under NonCancellable so the partial file is still removed from a cancelled
        // coroutine; a failure is only logged, so callers go on to set their own state.
        withContext(NonCancellable) {
            try {
                repository.cleanupIncompleteVideo(accountId, capture)
            } catch (error: Exception) {
                Log.w(TAG, "Unable to clear empty capture", error)
            }
        }
    }

    /**
     * The fallback text is both the log message and the message shown to the user; the error's own
     * message is only logged.
     */
    internal fun fail(error: Throwable?, fallback: String) {
        Log.w(TAG, fallback, error)
        mutableState.value = VideoState.Failed(fallback)
    }

    /**
     * The duration the file's own metadata gives, or 0 while it has none.
     */
    private fun LocalVideoCapture.durationMillis(): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (error: RuntimeException) {
            0L
        } finally {
            retriever.release()
        }
    }

    override fun onCleared() {
        active?.let {
            // Stops a recording still running when the view model is destroyed; no state is
            // published because nothing observes it anymore.
            if (it.finalization.requestStop()) it.recording?.stop()
        }
    }

    private companion object {
        const val TAG = "CsjVideo"
        const val CHECK_INTERVAL_MILLIS = 1_000L
        /**
         * 200_000_000 bytes matches the 200 MB in the storage stop message.
         */
        const val MINIMUM_FREE_BYTES = 200_000_000L
        /**
         * The byte count at which a Status event raises the SIZE_LIMIT prompt.
         */
        const val MAXIMUM_VIDEO_BYTES = 3_500_000_000L
    }
}
