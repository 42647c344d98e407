/*
 * Runs one audio capture from the permission and device checks through recording, publishing the
 * WAV and timestamp registration, and publishes each step as an AudioState through state.
 * WavRecorder fills the session's capture file until its AudioStopSignal is requested; meanwhile
 * monitor polls the session every second, blocking it on an environment problem or stopping it
 * when free space runs low. A blocked or interrupted recording is discarded; a finished one is
 * published, fingerprinted and submitted. Network gaps and retryable service errors go through
 * networkRetry, which replays the same TimestampAttempt until schedule refuses.
 */
package com.velbero.csj.capture

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.WavRecorder
import com.velbero.csj.data.BusinessFailure
import com.velbero.csj.data.CaptureFingerprint
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.data.files.LocalAudioCapture
import com.velbero.csj.data.files.WavPcm
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * audioGranted is called again at each entry point, so a permission revoked while the screen was
 * away is caught on the next call; allowSimulatedEnvironment gates the simulated path in
 * checkEnvironment.
 */
class AudioCaptureViewModel(
    private val accountId: String,
    private val repository: EvidenceRepository,
    platformChecks: PlatformChecks,
    private val audioGranted: () -> Boolean,
    internal val allowSimulatedEnvironment: Boolean,
) : ViewModel() {
    internal val platform = platformChecks
    private val mutableState = MutableStateFlow<AudioState>(AudioState.Permissions)
    val state: StateFlow<AudioState> = mutableState.asStateFlow()
    private val networkRetry = CaptureNetworkRetry(viewModelScope)
    /**
     * Set only by enterForeground and leaveForeground; start refuses to run while it is false.
     */
    private var foreground = false
    /**
     * Non-null from the moment recording begins until its file is published or discarded.
     */
    private var active: Session? = null
    private var monitoring: Job? = null
    private var preparation: Job? = null

    /**
     * One recording: its file, the time and fixed location it was captured with, and the stop
     * latch shared with WavRecorder. inputEnded is set once the recorder has returned.
     */
    internal class Session(
        val capture: LocalAudioCapture,
        val capturedAt: Long,
        val location: GeoPoint?,
        val simulated: Boolean,
    ) {
        val stop = AudioStopSignal()
        @Volatile
        var inputEnded = false
        /**
         * Set when the app leaves the foreground mid-recording; the file is then discarded.
         */
        var interrupted = false
    }

    /**
     * Keeps everything a resubmission needs, so the fingerprint is computed only once.
     */
    internal data class TimestampAttempt(
        val capture: LocalAudioCapture,
        val capturedAt: Long,
        val location: GeoPoint?,
        val fingerprint: CaptureFingerprint,
    )

    fun enterForeground() {
        foreground = true
        if (active == null) {
            if (!audioGranted() && (state.value is AudioState.Ready ||
                    state.value is AudioState.Environment)
            ) {
                mutableState.value = AudioState.Permissions
            }
            if (state.value == AudioState.Permissions && audioGranted()) {
                checkEnvironment(simulated = false)
            }
        }
    }

    fun leaveForeground() {
        foreground = false
        val session = active
        if (session != null) {
            // A stop the user already confirmed goes on to publish; any other recording is cut
            // off and discarded.
            if (!session.stop.stopRequested) {
                session.interrupted = true
                stop(session)
            }
            return
        }
        if (state.value == AudioState.Preparing) preparation?.cancel()
    }

    fun checkEnvironment(simulated: Boolean) {
        if (simulated && !allowSimulatedEnvironment) return
        if (!audioGranted()) {
            mutableState.value = AudioState.Permissions
            return
        }
        mutableState.value = AudioState.Checking
        viewModelScope.launch {
            mutableState.value = AudioState.Environment(withContext(Dispatchers.IO) { inspect(simulated) })
        }
    }

    fun openStandby() {
        val environment = state.value as? AudioState.Environment ?: return
        if (environment.checked.canCapture) {
            mutableState.value = AudioState.Ready(environment.checked.simulated)
        }
    }

    fun start(dark: Boolean, attemptLocation: Boolean) {
        val ready = state.value as? AudioState.Ready ?: return
        if (!foreground || !audioGranted()) return
        // Each new recording gets a fresh retry budget.
        networkRetry.reset()
        mutableState.value = AudioState.Preparing
        preparation = viewModelScope.launch {
            val session = prepare(ready, attemptLocation) ?: return@launch
            record(session, dark)
        }
    }

    fun requestManualStop() {
        val current = state.value as? AudioState.Recording ?: return
        if (!current.confirmStop) mutableState.value = current.copy(confirmStop = true)
    }

    fun continueRecording() {
        val current = state.value as? AudioState.Recording ?: return
        if (current.confirmStop) mutableState.value = current.copy(confirmStop = false)
    }

    fun finishRecording() {
        val current = state.value as? AudioState.Recording ?: return
        // Stopping needs the confirmation prompt first.
        if (current.confirmStop) active?.let { stop(it) }
    }

    fun acknowledgeEnvironmentChange() {
        val changed = state.value as? AudioState.EnvironmentChanged ?: return
        // The prompt can be confirmed only once the blocked recording has been cleaned up.
        if (changed.cleanupFinished) mutableState.value = AudioState.Exit
    }

    fun setDark(dark: Boolean) {
        val current = state.value as? AudioState.Recording ?: return
        if (!current.confirmStop) mutableState.value = current.copy(dark = dark)
    }

    /**
     * Returns true to consume the back press: during recording it opens the stop prompt, and
     * during preparation, finalizing, requesting, retry or an environment change it blocks
     * navigation.
     */
    fun interceptBack(): Boolean {
        val current = state.value
        if (current is AudioState.Recording) {
            requestManualStop()
            return true
        }
        return current == AudioState.Preparing ||
            current is AudioState.EnvironmentChanged ||
            current is AudioState.Finalizing ||
            current == AudioState.Requesting ||
            current is AudioState.Retry
    }

    fun retryNow() = networkRetry.retryNow()

    fun cancelRetry() {
        if (state.value !is AudioState.Retry) return
        networkRetry.reset()
        mutableState.value = AudioState.Exit
    }

    /**
     * Re-checks the environment, takes the location once, and reserves the capture file with
     * enough free space. Returns null, with the state already set, when recording cannot begin.
     */
    private suspend fun prepare(ready: AudioState.Ready, attemptLocation: Boolean): Session? {
        var pending: LocalAudioCapture? = null
        try {
            val checked = withContext(Dispatchers.IO) { inspect(ready.simulated) }
            if (!checked.canCapture) {
                mutableState.value = AudioState.Environment(checked)
                return null
            }
            val location = if (attemptLocation) platform.location() else null
            if (!foreground || !audioGranted()) {
                mutableState.value = if (audioGranted()) ready else AudioState.Permissions
                return null
            }
            val capturedAt = System.currentTimeMillis()
            // Creation runs non-cancellable so that any capture it makes lands in pending for the
            // finally block.
            val capture = withContext(NonCancellable) {
                repository.prepareAudio(accountId, capturedAt).also { pending = it }
            }
            if (!withContext(Dispatchers.IO) { hasFreeSpace(capture) }) {
                mutableState.value = ready.copy(problem = "剩余存储空间不足 200 MB，请清理空间后再开始录音。")
                return null
            }
            pending = null
            return Session(capture, capturedAt, location, ready.simulated)
        } catch (error: CancellationException) {
            if (state.value == AudioState.Preparing) mutableState.value = ready
            throw error
        } catch (error: BusinessFailure) {
            // A pending recording refuses a new one; its message sends the user back home.
            mutableState.value = AudioState.Rejected(error.message ?: "无法开始录音。")
            return null
        } catch (error: Exception) {
            fail(error, "无法开始录音，请重新进入录音取证。")
            return null
        } finally {
            pending?.let { discard(it) }
        }
    }

    private suspend fun record(session: Session, dark: Boolean) {
        active = session
        mutableState.value = AudioState.Recording(dark, session.location != null)
        monitoring = viewModelScope.launch { monitor(session) }
        val frames = try {
            WavRecorder.record(session.capture, session.stop) { frames, peak ->
                val current = state.value as? AudioState.Recording
                if (active === session && current != null) {
                    mutableState.value = current.copy(
                        elapsedMillis = frames * 1_000 / WavPcm.SAMPLE_RATE_HZ,
                        peak = peak,
                    )
                }
            }
        } catch (error: Exception) {
            session.inputEnded = true
            end(session)
            discard(session.capture)
            if (error is CancellationException) throw error
            fail(error, (error as? IOException)?.message ?: "录音失败，本次未申请时间戳。")
            return
        }
        session.inputEnded = true
        end(session)
        when {
            // A blocked recording is never published; the prompt is confirmed once it is gone.
            !session.stop.canPublish -> {
                discard(session.capture)
                val changed = state.value as? AudioState.EnvironmentChanged
                mutableState.value = changed?.copy(cleanupFinished = true) ?: AudioState.Exit
            }
            session.interrupted -> {
                discard(session.capture)
                if (foreground) {
                    checkEnvironment(session.simulated)
                } else {
                    mutableState.value = AudioState.Permissions
                }
            }
            else -> publish(session, frames)
        }
    }

    /**
     * Waits for the monitor to finish so it cannot act on this session once active is cleared.
     */
    private suspend fun end(session: Session) {
        withContext(NonCancellable) {
            monitoring?.cancelAndJoin()
            if (active === session) active = null
        }
    }

    private suspend fun publish(session: Session, frames: Long) {
        try {
            WavRecorder.publish(session.capture, frames)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            discard(session.capture)
            fail(error, (error as? IOException)?.message ?: "录音没有正常写完，本次未申请时间戳。")
            return
        }
        mutableState.value = AudioState.Requesting
        try {
            // The fingerprint is computed once here and carried in the attempt for every retry.
            val fingerprint = repository.audioFingerprint(accountId, session.capture.file)
            submit(TimestampAttempt(session.capture, session.capturedAt, session.location, fingerprint))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, "录音文件不可用，本次未申请时间戳。")
        }
    }

    internal suspend fun submit(attempt: TimestampAttempt) {
        // With no network the attempt is queued at once without calling the repository.
        if (!platform.hasActiveNetwork()) {
            scheduleRetry(attempt, "当前未联网，录音已保留。请检查网络后重试。")
            return
        }
        try {
            val record = repository.registerAudio(
                accountId,
                attempt.capture,
                attempt.capturedAt,
                attempt.location,
                attempt.fingerprint,
                platform::hasActiveNetwork,
            )
            mutableState.value = AudioState.Review(record.id)
        } catch (error: UnknownTimestampResult) {
            mutableState.value = AudioState.Failed("时间戳申请结果待确认，请从首页继续处理录音。")
        } catch (error: RetryableServiceFailure) {
            scheduleRetry(attempt, "暂时无法连接时间戳服务，录音已保留。")
        } catch (error: LocalMaterialFailure) {
            fail(error, error.message ?: "无法写入时间戳凭证，请从首页继续处理录音。")
        } catch (error: BusinessFailure) {
            mutableState.value = AudioState.Rejected(error.message ?: "时间戳申请未通过。")
        }
    }

    private fun scheduleRetry(attempt: TimestampAttempt, message: String) {
        val scheduled = networkRetry.schedule(
            message,
            { mutableState.value = AudioState.Retry(it) },
            { retry(attempt) },
        )
        if (!scheduled) {
            mutableState.value = AudioState.Rejected("三次重试后仍未取得时间戳，录音原件已保留。")
        }
    }

    private fun retry(attempt: TimestampAttempt) {
        mutableState.value = AudioState.Requesting
        viewModelScope.launch {
            try {
                resubmit(attempt)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(error, "无法读取录音原件，本次录音无法继续申请。")
            }
        }
    }

    /**
     * Simulated sessions are never flagged; only the explanation of the first BLOCKED recording
     * check counts as a problem.
     */
    internal suspend fun environmentProblem(session: Session): String? {
        if (session.simulated) return null
        return withContext(Dispatchers.IO) {
            platform.recordingIntegrity()
                .firstOrNull { it.status == IntegrityStatus.BLOCKED }
                ?.explanation
        }
    }

    /**
     * Stops the microphone at once and keeps the recording from being published.
     */
    internal fun block(session: Session, reason: String) {
        if (active !== session) return
        session.stop.blockForEnvironment()
        mutableState.value = AudioState.EnvironmentChanged(reason)
    }

    internal fun stop(session: Session, message: String = "正在结束录音…") {
        if (session.stop.stopRequested) return
        // A blocked session keeps its EnvironmentChanged prompt on screen.
        if (session.stop.canPublish) mutableState.value = AudioState.Finalizing(message)
        session.stop.requestStop()
    }

    private suspend fun discard(capture: LocalAudioCapture) {
        // A failure is only logged, so callers go on to set their own state.
        withContext(NonCancellable) {
            try {
                repository.discardAudioCapture(accountId, capture)
            } catch (error: Exception) {
                Log.w(TAG, "Unable to discard audio capture", error)
            }
        }
    }

    private fun fail(error: Throwable, message: String) {
        Log.w(TAG, message, error)
        mutableState.value = AudioState.Failed(message)
    }

    override fun onCleared() {
        // Stops a recording still running when the view model is destroyed.
        active?.stop?.requestStop()
    }

    private companion object {
        const val TAG = "CsjAudio"
    }
}
