/*
 * Checks the pure functions behind the evidence list on plain JVM records, with no database or UI.
 * selectEvidenceList filters and orders rows and counts them for each account.
 * evidenceRowPresentation maps a record and the state of its original to badges, a warning, an
 * action, a name and an extension.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.CloudStatus
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.OriginalStatus
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.UploadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EvidenceListPresentationTest {
    /**
     * Account "a" by default, timestamped one millisecond after capture, with a token path made
     * from the id.
     */
    private fun record(id: String, capturedAt: Long = 1_000L, account: String = "a") =
        EvidenceRecord(account, id, capturedAt, capturedAt + 1L, "h", 10L, null, null, tsaPath = "/t/$id.tsr")

    /**
     * Both issued and saved to the cloud, which is the only mix the list treats as cloud evidence.
     */
    private val archived = record("archived").copy(certificate = CertificateStatus.ISSUED, cloud = CloudStatus.SAVED)

    @Test
    fun selectionKeepsTheFirstRecordPerIdOfTheAccountNewestFirst() {
        val first = record("b", 5L)
        val rows = selectEvidenceList(
            listOf(first, record("b", 9L), record("a", 5L), record("c", 7L), record("x", 8L, "other"), record("z", 9L).copy(videoAbandoning = true)),
            "a",
        ).records
        assertEquals(listOf("c", "a", "b"), rows.map { it.id })
        assertEquals(first, rows.last())
    }

    @Test
    fun onlyIssuedAndSavedRecordsAreCloudAndCountsIgnoreTheFilters() {
        val savedOnly = record("saved-only").copy(cloud = CloudStatus.SAVED)
        val issuedOnly = record("issued-only").copy(certificate = CertificateStatus.ISSUED)
        val records = listOf(archived, savedOnly, issuedOnly)
        val cloud = selectEvidenceList(records, "a", EvidenceListQuery(EvidenceStorage.CLOUD))
        assertEquals(listOf(archived), cloud.records)
        // Cloud counts only the archived row, and local counts the other two. The counts cover all
        // three rows whatever the filter.
        assertEquals(EvidenceListCounts(all = 3, local = 2, cloud = 1), cloud.counts)
        // The keyword is trimmed and matches the id regardless of case.
        val local = selectEvidenceList(records, "a", EvidenceListQuery(EvidenceStorage.LOCAL, EvidenceMediaType.PHOTO, " ISSUED-ONLY "))
        assertEquals(listOf(issuedOnly), local.records)
        assertEquals(cloud.counts, local.counts)
    }

    @Test
    fun certificateBadgeWinsOverPaymentAndCloudFailureAsksForArchiveRetry() {
        val retry = evidenceRowPresentation(
            record("r").copy(certificate = CertificateStatus.ISSUED, cloud = CloudStatus.FAILED, payment = PaymentStatus.PAID),
            OriginalStatus.AVAILABLE,
        )
        assertEquals(EvidenceListBadge("已出证", EvidenceBadgeTone.TEAL), retry.certification)
        assertEquals(EvidenceListBadge("云端保存失败", EvidenceBadgeTone.WARNING), retry.storage)
        assertEquals(EvidenceRowAction.RETRY_ARCHIVE, retry.action)

        val paid = evidenceRowPresentation(
            record("p").copy(payment = PaymentStatus.PAID, upload = UploadStatus.UPLOADING),
            OriginalStatus.AVAILABLE,
        )
        assertEquals(EvidenceListBadge("出证处理中", EvidenceBadgeTone.PURPLE), paid.certification)
        assertEquals(EvidenceListBadge("仅存本机", EvidenceBadgeTone.PURPLE), paid.storage)
        assertEquals(EvidenceRowAction.CONTINUE, paid.action)

        // A cloud-saved record with a missing original gives neither a warning nor an action.
        val done = evidenceRowPresentation(archived, OriginalStatus.MISSING)
        assertEquals(EvidenceListBadge("云端已保存", EvidenceBadgeTone.PURPLE), done.storage)
        assertNull(done.fileWarning)
        assertNull(done.action)
    }

    @Test
    fun aMissingOriginalTakesTheStorageBadgeAndRemoteRowsJudgeNoFile() {
        val local = record("m")
        val missing = evidenceRowPresentation(local, OriginalStatus.MISSING)
        assertEquals(EvidenceListBadge("原件丢失", EvidenceBadgeTone.WARNING), missing.storage)
        assertNull(missing.fileWarning)
        assertNull(missing.action)
        // A null status means the original has not been checked yet, so the muted "checking"
        // warning is shown.
        assertEquals(EvidenceListBadge("检查中", EvidenceBadgeTone.MUTED), evidenceRowPresentation(local, null).fileWarning)
        // Remote-only rows never check a file, so there is no warning and no action.
        val remote = evidenceRowPresentation(local, null, remoteOnly = true)
        assertNull(remote.fileWarning)
        assertNull(remote.action)
    }

    @Test
    fun applyNeedsAnAvailableOriginalAndTheExtensionFallsBackToTheMediaDefault() {
        // The unknown suffix "final_version" gives way to VIDEO's default extension, MP4, while
        // the name keeps the whole file name.
        val video = record("v").copy(mediaType = EvidenceMediaType.VIDEO, jpegPath = "/d/clip.final_version")
        val available = evidenceRowPresentation(video, OriginalStatus.AVAILABLE)
        assertEquals(EvidenceRowAction.APPLY, available.action)
        assertEquals("MP4", available.extension)
        assertEquals("clip.final_version", available.name)
        // A changed original gives a warning and takes the action away.
        val changed = evidenceRowPresentation(video, OriginalStatus.CHANGED)
        assertEquals(EvidenceListBadge("原件校验未通过", EvidenceBadgeTone.WARNING), changed.fileWarning)
        assertNull(changed.action)
    }
}
