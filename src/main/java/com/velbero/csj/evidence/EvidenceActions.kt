/*
 * Runs evidence actions for one account and evidence item against EvidenceRepository and reports
 * each outcome as a user-facing message. Every public action goes through run, which admits one
 * action at a time and publishes a working state, then a message state. Progress reported during
 * order preparation or screen delivery is written into the same state while the action runs. Cloud
 * fetches also store their result in separate flows, so the UI can read the downloaded certificate
 * path or screen original independently of the message.
 */
package com.velbero.csj.evidence

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.PaymentStatus
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EvidenceActions(
    private val repository: EvidenceRepository,
    private val account: String,
    private val evidence: String
) : ViewModel() {
    /**
     * Holds working, progress and message; run replaces it wholesale, so a new action clears the
     * previous message.
     */
    private val mutableState = MutableStateFlow(ActionState())
    val state: StateFlow<ActionState> = mutableState.asStateFlow()
    /**
     * Absolute path of the last fetched certificate, or null when the latest fetch found none.
     */
    private val downloadedCertificate = MutableStateFlow<String?>(null)
    val remoteCertificate: StateFlow<String?> = downloadedCertificate.asStateFlow()
    /**
     * Last fetched cloud screen original, or null when the latest fetch found none.
     */
    private val downloadedScreenOriginal = MutableStateFlow<File?>(null)
    val remoteScreenOriginal: StateFlow<File?> = downloadedScreenOriginal.asStateFlow()

    fun save() = run { repository.save(account, evidence); "已保存至本机" }
    fun restore() = run { repository.restoreMaterials(account, evidence); "时间戳文件已准备" }
    fun resumeTimedCapture(media: EvidenceMediaType) = run {
        when (media) {
            EvidenceMediaType.AUDIO -> repository.resumeAudio(account, evidence)
            EvidenceMediaType.VIDEO -> repository.resumeVideo(account, evidence)
            EvidenceMediaType.SCREEN -> repository.resumeScreen(account, evidence)
            // error throws IllegalStateException, which run turns into a message state carrying
            // this text.
            EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
        }
        "${media.label}时间戳文件已准备"
    }
    fun abandonTimedCapture(media: EvidenceMediaType, onAbandoned: () -> Unit) = run {
        when (media) {
            EvidenceMediaType.AUDIO -> repository.abandonAudio(account, evidence)
            EvidenceMediaType.VIDEO -> repository.abandonVideo(account, evidence)
            EvidenceMediaType.SCREEN -> repository.abandonScreen(account, evidence)
            EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
        }
        // Reached only if the repository call did not throw, so the caller's cleanup is skipped
        // when abandoning fails.
        onAbandoned()
        "已放弃本次${media.label}"
    }

    fun deleteSavedTimedCapture(media: EvidenceMediaType, onDeleted: () -> Unit) = run {
        // Any media other than AUDIO, including SCREEN, goes to the video deletion path.
        if (media == EvidenceMediaType.AUDIO) repository.deleteSavedLocalAudio(account, evidence)
        else repository.deleteSavedLocalVideo(account, evidence)
        onDeleted()
        "已删除本机${media.label}"
    }

    fun order() = run {
        // copy keeps working true while updating progress, so the UI keeps showing the action as
        // busy.
        val record = repository.prepareOrder(account, evidence) { mutableState.value = mutableState.value.copy(progress = it) }
        if (record.legacyScreenConfirmed) "已恢复旧版录屏认证，可继续处理原件和证书" else "材料已核验，请确认模拟报价"
    }
    fun pay() = run {
        val payment = repository.submitPayment(account, evidence)
        when (payment.payment) {
            // Only PAID triggers issuance; every other status just reports a message.
            PaymentStatus.PAID -> { repository.finishIssuance(account, evidence); "模拟证书已签发并保存" }
            PaymentStatus.PENDING -> "模拟支付结果待确认，请查询原订单"
            PaymentStatus.CANCELLED -> "已取消模拟支付，本机证据已保存"
            PaymentStatus.NOT_STARTED -> "订单未支付"
        }
    }
    fun queryPayment() = run {
        val payment = repository.queryPayment(account, evidence)
        if (payment.payment == PaymentStatus.PAID) { repository.finishIssuance(account, evidence); "模拟证书已签发并保存" }
        else "订单未确认成功，可继续查询或重新获取报价"
    }
    fun issue() = run { repository.finishIssuance(account, evidence); "模拟证书已签发并保存" }
    fun finishLegacyScreenDelivery() = run {
        repository.finishScreenDelivery(account, evidence) { mutableState.value = mutableState.value.copy(progress = it) }
        "Mock 原件和证书已处理"
    }
    fun fetchScreenOriginal() = run {
        val file = repository.cloudScreenOriginal(account, evidence)
        // Assigned even when null, so a failed fetch clears a previously fetched file.
        downloadedScreenOriginal.value = file
        if (file == null) "暂无可用的 Mock 云端原件" else "已取得 Mock 云端原件"
    }
    fun fetchCertificate() = run {
        val file = repository.cloudCertificate(account, evidence)
        downloadedCertificate.value = file?.absolutePath
        if (file == null) "暂无可用证书" else "已取得 Mock 云端证书"
    }

    // Runs one action at a time and publishes its result or error message as the new state.
    private fun run(block: suspend () -> String) {
        val current = mutableState.value
        // A call made while another action is running is silently dropped rather than queued.
        if (current.working) return
        mutableState.value = ActionState(working = true)
        viewModelScope.launch {
            val next = try {
                ActionState(message = block())
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Falls back to a generic retry text when the exception has no message.
                ActionState(message = error.message ?: "处理失败，请重试")
            }
            mutableState.value = next
        }
    }
}
