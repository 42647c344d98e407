/*
 * Shows the screen that follows a finished screen capture. Captures that ScreenRecordingService
 * will not preview get a closing notice. All others go to a keyed preview that runs a timestamp
 * request inside a LaunchedEffect. That effect first looks for an existing record, then checks the
 * file fingerprint against the one pinned in the session, resolves location once, checks the
 * network and registers the capture, passing the record id to onReview. The phase state decides
 * what the page shows, and bumping generation reruns the effect. CaptureNetworkRetry reruns it
 * after network or service failures and calls onRetryExhausted when it will not schedule more.
 */
package com.velbero.csj.screen

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.velbero.csj.capture.CaptureNetworkRetry
import com.velbero.csj.capture.CaptureNetworkRetryPrompt
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.evidence.EvidenceVideoPreview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

@Composable
internal fun ScreenCapturePreview(
    result: ScreenRecordingState.Finished,
    session: ScreenSession,
    repository: EvidenceRepository,
    platform: PlatformChecks,
    onClose: () -> Unit,
    onRetryExhausted: () -> Unit,
    onReview: (String) -> Unit,
) {
    // Captures that fail this check never reach the request flow, so no repository, location or
    // network work starts for them.
    if (!ScreenRecordingService.canPreview(result.capture.id)) {
        ScreenPage("录屏取证已结束") {
            BasicText("本次录屏未通过微信验真，不能申请时间戳。可播放的原件保留在本机。")
            ScreenAction("返回首页", onClick = onClose)
        }
        return
    }
    VerifiedScreenCapturePreview(
        result = result,
        session = session,
        repository = repository,
        platform = platform,
        onClose = onClose,
        onRetryExhausted = onRetryExhausted,
        onReview = onReview,
    )
}

@Composable
private fun VerifiedScreenCapturePreview(
    result: ScreenRecordingState.Finished,
    session: ScreenSession,
    repository: EvidenceRepository,
    platform: PlatformChecks,
    onClose: () -> Unit,
    onRetryExhausted: () -> Unit,
    onReview: (String) -> Unit,
) {
    // Keyed by capture so all preview state starts fresh for another recording.
    key(result.capture.id) {
        val capture = result.capture
        val scope = rememberCoroutineScope()
        // Remembered per coroutine scope, so the retry helper lives as long as this keyed
        // composition. It is given session.retryProgress, and the first effect run asks it to
        // restore a pending wait.
        val retry = remember(scope) { CaptureNetworkRetry(scope, session.retryProgress) }
        var phase by remember { mutableStateOf<PreviewPhase>(PreviewPhase.Working) }
        // Each increment relaunches the effect below. Zero marks the first run, the only one that
        // tries to restore a saved retry wait.
        var generation by remember { mutableIntStateOf(0) }
        // Local mirror of session.locationResolved so the Working text recomposes. Every place
        // that sets one also sets the other.
        var locationResolved by remember { mutableStateOf(session.locationResolved) }
        // rememberUpdatedState lets the long-running effect call the newest callbacks without
        // restarting when the caller passes new lambdas.
        val closePreview = rememberUpdatedState(onClose)
        val exhausted = rememberUpdatedState(onRetryExhausted)
        val review = rememberUpdatedState(onReview)
        // Restarts the request unless one is already running.
        fun requestAgain() {
            // Repeated taps or retry callbacks during an active run are ignored here, so the
            // effect never relaunches mid-request.
            if (phase == PreviewPhase.Working) return
            phase = PreviewPhase.Working
            generation++
        }
        fun close() {
            retry.reset()
            closePreview.value()
        }
        // If retry.schedule returns false, the retry budget is spent, so the retry state is reset
        // and the exhausted handler takes over. Otherwise the phase becomes Retry with its waiting
        // window, and requestAgain fires when the wait ends.
        fun scheduleRetry(cause: String) {
            val scheduled = retry.schedule(
                message = cause,
                update = { phase = PreviewPhase.Retry(it) },
                retry = ::requestAgain,
            )
            if (!scheduled) {
                retry.reset()
                exhausted.value()
            }
        }
        LaunchedEffect(generation) {
            // On the first run, if a saved wait is restored, the effect stops here and leaves the
            // rerun to that wait.
            if (generation == 0 && retry.restore({ phase = PreviewPhase.Retry(it) }, ::requestAgain)) return@LaunchedEffect
            try {
                // An existing record means registration already succeeded, so the effect goes
                // straight to review instead of registering twice.
                repository.observeOne(session.accountId, capture.id).first()?.let {
                    review.value(it.id)
                    return@LaunchedEffect
                }
                val fingerprint = repository.screenFingerprint(session.accountId, capture.file)
                val original = session.originalFingerprint
                // The first fingerprint is pinned in the session, and later runs must match it.
                // For example, if run one stores A and run two computes B, a LocalMaterialFailure
                // is thrown and ends up in Failed through the generic catch.
                if (original == null) session.originalFingerprint = fingerprint
                else
                    if (fingerprint != original) throw LocalMaterialFailure("录屏文件已变化，无法继续原申请")
                // Location is asked for once per session. After it is resolved or skipped, retries
                // go straight to the network check.
                if (!locationResolved) {
                    val location = platform.location(timeoutMillis = 30_000)
                    // A null fix stops the run in LocationUnavailable, where the user either tries
                    // again or continues without location.
                    if (location == null) {
                        phase = PreviewPhase.LocationUnavailable
                        return@LaunchedEffect
                    }
                    session.resolvedLocation = location
                    session.locationResolved = true
                    locationResolved = true
                }
                // Being offline is handled as retryable before any upload, so the recording is
                // kept and the run waits through scheduleRetry.
                if (!platform.hasActiveNetwork()) {
                    scheduleRetry("当前未联网，录屏已保留。请检查网络后重试。")
                    return@LaunchedEffect
                }
                // The network check is passed as a function rather than a value, so it can be
                // evaluated again during registration.
                val record = repository.registerScreen(
                    session.accountId,
                    capture,
                    session.capturedAt,
                    result.elapsedMillis,
                    session.resolvedLocation,
                    session.remark,
                    fingerprint,
                    platform::hasActiveNetwork,
                )
                review.value(record.id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: RetryableServiceFailure) {
                // The record may have been stored before the service failed, so the repository is
                // checked again before a retry is scheduled.
                repository.observeOne(session.accountId, capture.id).first()?.let {
                    review.value(it.id)
                    return@LaunchedEffect
                }
                scheduleRetry("暂时无法连接时间戳服务，录屏已保留。")
            } catch (error: UnknownTimestampResult) {
                // An unknown timestamp result still opens review, using the capture id.
                review.value(capture.id)
            } catch (error: Exception) {
                // For other errors, only a record with a positive timestampAt counts as done.
                // Otherwise the run ends in Failed with the error message.
                repository.observeOne(session.accountId, capture.id).first()?.let {
                    if (it.timestampAt > 0) {
                        review.value(it.id)
                        return@LaunchedEffect
                    }
                }
                phase = PreviewPhase.Failed(error.message ?: "申请失败，录屏已保留在本机")
            }
        }
        ScreenPage("录屏预览") {
            // Closing resets the retry so that no scheduled rerun fires after the preview is left.
            ScreenAction("关闭预览", onClick = ::close)
            BasicText("文件 ${capture.file.name}")
            BasicText("录屏计时 ${screenTime(result.elapsedMillis)}")
            when (val state = phase) {
                PreviewPhase.Working ->
                    BasicText(
                        if (locationResolved) "正在核对并申请时间戳…"
                        else "正在等待证书定位，最多 30 秒…"
                    )
                PreviewPhase.LocationUnavailable -> {
                    BasicText("暂未取得有效位置")
                    ScreenAction("重新定位", onClick = ::requestAgain)
                    // Clears any earlier point and marks location settled in both the session and
                    // local state, then reruns without waiting for a fix.
                    ScreenAction("不带定位继续") {
                        session.resolvedLocation = null
                        session.locationResolved = true
                        locationResolved = true
                        requestAgain()
                    }
                }
                is PreviewPhase.Retry -> Unit
                is PreviewPhase.Failed -> BasicText(state.message)
            }
            EvidenceVideoPreview(capture.file, label = "录屏")
        }
        val waiting = phase
        // The retry prompt is drawn outside ScreenPage. retryNow skips the wait, and its close
        // option goes through close, which resets the retry.
        if (waiting is PreviewPhase.Retry) {
            CaptureNetworkRetryPrompt("录屏", waiting.window, retry::retryNow, ::close)
        }
    }
}
