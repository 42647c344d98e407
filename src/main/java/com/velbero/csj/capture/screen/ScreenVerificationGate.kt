/*
 * Guards one capture id at a time: a recording may launch only while its open snapshot says
 * PASSED, and may be previewed only after it is sealed and finished with PASSED. start opens the
 * snapshot, begin hands out the single pending attempt, and resolve or cancel settle it only when
 * that same object is still pending. seal closes the snapshot, and finish seals it and rewrites a
 * result that verification did not back. Every write holds the gate's lock, and observers read
 * immutable snapshots through state.
 */
package com.velbero.csj.capture.screen

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScreenVerificationGate {
    /**
     * At most one attempt is outstanding; cleared on start, settle, cancel, seal and clear.
     */
    private var pending: ScreenVerificationAttempt? = null
    private val mutableState = MutableStateFlow(ScreenVerificationSnapshot())
    val state: StateFlow<ScreenVerificationSnapshot> = mutableState.asStateFlow()

    @Synchronized
    fun start(captureId: String) {
        require(captureId.isNotBlank())
        // Dropping the old attempt makes a late resolve from a previous capture return false.
        pending = null
        mutableState.value = ScreenVerificationSnapshot(
            captureId = captureId,
            status = ScreenVerificationStatus.REQUIRED,
            closed = false,
            previewReady = false
        )
    }

    @Synchronized
    fun begin(captureId: String): ScreenVerificationAttempt? {
        val snapshot = mutableState.value
        // Refuses while another attempt is pending, after PASSED, or once closed, so only one
        // check runs at a time.
        if (snapshot.captureId != captureId || snapshot.closed ||
            snapshot.status == ScreenVerificationStatus.PASSED || pending != null
        ) {
            return null
        }
        return ScreenVerificationAttempt(captureId).also { attempt ->
            pending = attempt
            mutableState.value = snapshot.copy(
                status = ScreenVerificationStatus.CHECKING
            )
        }
    }

    @Synchronized
    fun resolve(
        attempt: ScreenVerificationAttempt,
        result: WechatVerificationResult
    ): Boolean {
        val snapshot = mutableState.value
        // Reference check: an attempt replaced by start, or outliving seal, is ignored and reports
        // false.
        if (pending !== attempt || snapshot.captureId != attempt.captureId || snapshot.closed) {
            return false
        }
        pending = null
        val status = when (result) {
            WechatVerificationResult.PASSED -> ScreenVerificationStatus.PASSED
            WechatVerificationResult.NOT_INSTALLED -> ScreenVerificationStatus.NOT_INSTALLED
            WechatVerificationResult.NETWORK_UNAVAILABLE -> ScreenVerificationStatus.NETWORK_UNAVAILABLE
            WechatVerificationResult.SIGNATURE_UNAVAILABLE -> ScreenVerificationStatus.SIGNATURE_UNAVAILABLE
            WechatVerificationResult.SIGNATURE_MISMATCH -> ScreenVerificationStatus.SIGNATURE_MISMATCH
        }
        // Only a signature mismatch closes the gate here; other failures leave it open so begin
        // can retry.
        mutableState.value = snapshot.copy(
            status = status,
            closed = status == ScreenVerificationStatus.SIGNATURE_MISMATCH
        )
        return true
    }

    @Synchronized
    fun cancel(attempt: ScreenVerificationAttempt) {
        val snapshot = mutableState.value
        // A stale or already settled attempt leaves the snapshot untouched.
        if (pending === attempt && !snapshot.closed) {
            pending = null
            mutableState.value = snapshot.copy(status = ScreenVerificationStatus.REQUIRED)
        }
    }

    @Synchronized
    fun seal(captureId: String) {
        val snapshot = mutableState.value
        // Sealing a different capture id is a no-op.
        if (snapshot.captureId != captureId) return
        pending = null
        mutableState.value = snapshot.copy(closed = true)
    }

    /**
     * Needs an open, PASSED snapshot; the lock guards only the read, the checks run on that copy.
     */
    fun permitsLaunch(captureId: String): Boolean {
        val snapshot = synchronized(this) {
            mutableState.value
        }
        return snapshot.captureId == captureId &&
            !snapshot.closed &&
            snapshot.status == ScreenVerificationStatus.PASSED
    }

    /**
     * Opposite of permitsLaunch on closed: sealed, PASSED and previewReady, which only finish
     * sets.
     */
    fun permitsPreview(captureId: String): Boolean {
        val snapshot = synchronized(this) {
            mutableState.value
        }
        return snapshot.captureId == captureId &&
            snapshot.closed &&
            snapshot.status == ScreenVerificationStatus.PASSED &&
            snapshot.previewReady
    }

    @Synchronized
    fun finish(captureId: String, result: ScreenRecordingState): ScreenRecordingState {
        // Sealing first drops any pending attempt so the status below is final; the JVM monitor is
        // reentrant, so calling seal under the lock is fine.
        seal(captureId)
        val snapshot = mutableState.value
        // A snapshot for another capture id counts as REQUIRED.
        val status = snapshot.status.takeIf { snapshot.captureId == captureId }
            ?: ScreenVerificationStatus.REQUIRED
        val isFinished = result is ScreenRecordingState.Finished
        val retainsFailedCapture = isFinished ||
            (result is ScreenRecordingState.Failed && result.originalRetained)
        if (snapshot.captureId == captureId) {
            mutableState.value = snapshot.copy(
                previewReady = isFinished && status == ScreenVerificationStatus.PASSED
            )
        }
        // Example: Finished with PASSED is returned unchanged; Finished with NETWORK_UNAVAILABLE
        // falls through and becomes Failed with originalRetained true.
        if (isFinished && status == ScreenVerificationStatus.PASSED) {
            return result
        }
        // A Failed result keeps its own state unless the status is SIGNATURE_MISMATCH, which is
        // rewritten to carry that status.
        if (!isFinished && status != ScreenVerificationStatus.SIGNATURE_MISMATCH) {
            return result
        }
        val verificationMessage = when (status) {
            ScreenVerificationStatus.SIGNATURE_MISMATCH ->
                "微信签名不匹配，验真失败，本次取证已结束"
            ScreenVerificationStatus.NOT_INSTALLED -> "未安装微信，本次取证未通过验真，已结束"
            ScreenVerificationStatus.NETWORK_UNAVAILABLE ->
                "网络不可用，未完成微信验真，本次取证已结束"
            ScreenVerificationStatus.SIGNATURE_UNAVAILABLE ->
                "暂时无法读取微信签名或启动信息，未完成验真，本次取证已结束"
            else -> "未完成微信验真，本次取证已结束"
        }
        val failed = result as? ScreenRecordingState.Failed
        // A Failed input keeps its own message; a Finished one gets the retained-file text.
        val fileMessage = failed?.message ?: if (retainsFailedCapture) {
            "录屏文件已保留在本机，未申请时间戳"
        } else {
            "未生成可播放的视频"
        }
        return ScreenRecordingState.Failed(
            message = "$verificationMessage。$fileMessage",
            verificationFailure = status,
            originalRetained = retainsFailedCapture,
            failure = failed?.failure
        )
    }

    @Synchronized
    fun clear() {
        pending = null
        // Back to the default closed snapshot with no capture id, so both permit checks return
        // false for any id.
        mutableState.value = ScreenVerificationSnapshot()
    }
}
