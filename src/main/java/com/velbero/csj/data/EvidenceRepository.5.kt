/*
 * Guards against starting a capture while an audio or screen one is still pending, and resumes
 * video, audio and screen drafts inside update. Screen resumption finishes the rename, then either
 * adopts a matching legacy-confirmed server receipt or moves on to timestamping or resubmission.
 */
package com.velbero.csj.data

import java.io.File

class EvidenceRepository(
    internal val dao: EvidenceDao, private val service: EvidenceService
) {

    /**
     * Throws BusinessFailure, not a state error, so callers can show the message to the user.
     */
    private suspend fun requireNoPendingAudio(accountId: String) {
        if (dao.hasPendingAudio(accountId)) {
            throw BusinessFailure("已有待处理录音，请返回首页继续处理原录音")
        }
    }

    internal suspend fun requireNoPendingScreen(accountId: String) {
        if (dao.hasPendingScreen(accountId)) {
            throw BusinessFailure("已有待处理录屏，请返回首页继续处理原录屏")
        }
    }

    suspend fun resumeVideo(accountId: String, evidenceId: String): EvidenceRecord = update {
        resumeTimedDraft(requireRecord(accountId, evidenceId), EvidenceMediaType.VIDEO)
    }

    suspend fun resumeAudio(accountId: String, evidenceId: String): EvidenceRecord = update {
        resumeTimedDraft(requireRecord(accountId, evidenceId), EvidenceMediaType.AUDIO)
    }

    suspend fun resumeScreen(accountId: String, evidenceId: String): EvidenceRecord = update {
        resumeScreenDraft(requireRecord(accountId, evidenceId))
    }

    internal suspend fun resumeScreenDraft(
        record: EvidenceRecord, expectedFingerprint: CaptureFingerprint? = null
    ): EvidenceRecord {
        // Each check throws IllegalStateException with its message when its condition fails.
        check(record.mediaType == EvidenceMediaType.SCREEN) { "证据类型不是录屏" }
        check(!record.videoAbandoning) { "录屏正在删除" }
        // An already saved screen is returned unchanged before pendingReview is checked, so
        // resuming it twice is harmless.
        if (record.saved) return record
        check(record.pendingReview) { "该录屏申请不能恢复" }
        val renamed = finishScreenRename(record, expectedFingerprint)
        // A legacy-confirmed receipt found on the server is written locally when it matches this record
        if (renamed.screenBusinessId != null) service.findTimestamp(renamed.accountId, renamed.id)
            ?.let { r ->
                if (r.screen?.legacyConfirmed == true) {
                    // A legacy receipt is adopted only if both its business id and its request
                    // equal the local record's; otherwise resumption fails.
                    check(
                        r.screen.businessId == renamed.screenBusinessId && r.record.request == renamed.timedCaptureRequest()
                    ) {
                        "旧录屏认证与本机记录不一致"
                    }
                    return writeReceipt(
                        renamed.copy(saved = true, pendingReview = false),
                        File(requireNotNull(renamed.jpegPath)),
                        r
                    )
                }
            }
        // With a positive timestampAt the existing timestamp is ensured; zero or less resubmits
        // the renamed draft.
        return if (renamed.timestampAt > 0) ensureTimestamp(renamed) else submitScreenDraft(
            renamed, true
        )
    }
}
