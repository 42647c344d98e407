/*
 * Turns an account's evidence records into a filtered, sorted list with per-storage counts, and
 * turns each record into row badges, an action and a formatted size. selectEvidenceList removes
 * duplicate records and sorts the account's records, takes the counts from that full set, and only
 * then applies the query. isCompletelyArchived decides the local/cloud split both there and in the
 * badges. listDisplayName feeds both the keyword search and the row title. evidenceRowPresentation
 * takes the original-file status from the caller, and a null status shows a pending-check badge.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.CloudStatus
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.OriginalStatus
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.UploadStatus

import java.util.Locale

/**
 * A record counts as cloud-stored only once its certificate is also issued, so a saved upload
 * without a certificate still counts as local.
 */
fun EvidenceRecord.isCompletelyArchived(): Boolean =
    certificate == CertificateStatus.ISSUED && cloud == CloudStatus.SAVED

fun selectEvidenceList(
    records: List<EvidenceRecord>,
    accountId: String,
    query: EvidenceListQuery = EvidenceListQuery(),
): EvidenceListSelection {
    // Drops other accounts and records with videoAbandoning set, keeps the first record per id,
    // then orders newest capturedAt first with ties broken by ascending id.
    val current = records
        .filter { record -> record.accountId == accountId && !record.videoAbandoning }
        .distinctBy(EvidenceRecord::id)
        .sortedWith(compareByDescending(EvidenceRecord::capturedAt).thenBy(EvidenceRecord::id))
    // Counts come from this unfiltered set, so tab totals stay fixed while storage, media type or
    // keyword change; local is all minus cloud, e.g. 10 rows with 3 archived gives 10/7/3.
    val cloudCount = current.count(EvidenceRecord::isCompletelyArchived)
    // Trimmed so that a whitespace-only keyword matches every record.
    val keyword = query.keyword.trim()
    // All three conditions must hold; the keyword is a case-insensitive substring match on the
    // display name, the id or the raw screenDisplayName.
    val matching = current.filter { record ->
        val storageMatches = when (query.storage) {
            EvidenceStorage.ALL -> true
            EvidenceStorage.LOCAL -> !record.isCompletelyArchived()
            EvidenceStorage.CLOUD -> record.isCompletelyArchived()
        }
        storageMatches && (
            query.mediaType == null || record.mediaType == query.mediaType
            ) && (
            keyword.isEmpty() ||
                record.listDisplayName().contains(keyword, ignoreCase = true) ||
                record.id.contains(keyword, ignoreCase = true) ||
                record.screenDisplayName.orEmpty().contains(keyword, ignoreCase = true)
            )
    }
    return EvidenceListSelection(
        records = matching,
        counts = EvidenceListCounts(
            all = current.size,
            local = current.size - cloudCount,
            cloud = cloudCount,
        ),
    )
}

/**
 * Prefers the trimmed screen name, then the jpegPath file name after either separator, else a
 * built name: a VIDEO record with id abcdef123456 becomes the video label plus _abcdef12.mp4.
 */
fun EvidenceRecord.listDisplayName(): String =
    screenDisplayName?.trim()?.takeIf(String::isNotEmpty)
        ?: jpegPath?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf(String::isNotBlank)
        ?: "${mediaType.evidenceTypeLabel}_${id.take(8)}.${mediaType.defaultExtension}"

/**
 * Labels per media type, used in fallback file names and the row type label; the exhaustive when
 * needs a branch for every new media type.
 */
val EvidenceMediaType.evidenceTypeLabel: String
    get() = when (this) {
        EvidenceMediaType.PHOTO -> "拍照取证"
        EvidenceMediaType.VIDEO -> "录像取证"
        EvidenceMediaType.AUDIO -> "录音取证"
        EvidenceMediaType.SCREEN -> "录屏取证"
    }

/**
 * Used for fallback names and whenever a path yields no usable extension; SCREEN shares mp4 with
 * VIDEO.
 */
val EvidenceMediaType.defaultExtension: String
    get() = when (this) {
        EvidenceMediaType.PHOTO -> "jpg"
        EvidenceMediaType.VIDEO -> "mp4"
        EvidenceMediaType.AUDIO -> "wav"
        EvidenceMediaType.SCREEN -> "mp4"
    }

/**
 * Purple is the tone for every badge that does not pass one.
 */
private fun badge(text: String, tone: EvidenceBadgeTone = EvidenceBadgeTone.PURPLE): EvidenceListBadge =
    EvidenceListBadge(text, tone)

fun evidenceRowPresentation(
    record: EvidenceRecord,
    original: OriginalStatus?,
    remoteOnly: Boolean = false,
): EvidenceRowPresentation {
    // The first matching branch wins, so a certificate outcome overrides payment, upload and
    // timestamp states, and a paid record that is still uploading shows the paid badge.
    val certificate = when {
        record.certificate == CertificateStatus.ISSUED ->
            badge("已出证", EvidenceBadgeTone.TEAL)
        record.certificate == CertificateStatus.FAILED ->
            badge("出证失败", EvidenceBadgeTone.WARNING)
        record.payment == PaymentStatus.PENDING ->
            badge("支付确认中", EvidenceBadgeTone.MUTED)
        record.payment == PaymentStatus.PAID ->
            badge("出证处理中")
        record.upload == UploadStatus.UPLOADING ->
            badge("材料上传中", EvidenceBadgeTone.MUTED)
        record.orderId != null && record.payment == PaymentStatus.NOT_STARTED ->
            badge("待支付")
        record.timestampAt <= 0L ->
            badge("时间戳待确认", EvidenceBadgeTone.MUTED)
        else ->
            badge("未出证")
    }
    // Declared var because a missing original can replace this badge below.
    var cloud = when {
        record.isCompletelyArchived() -> badge("云端已保存")
        record.cloud == CloudStatus.FAILED ->
            badge("云端保存失败", EvidenceBadgeTone.WARNING)
        record.certificate == CertificateStatus.ISSUED ->
            badge("待云端归档", EvidenceBadgeTone.MUTED)
        else -> badge("仅存本机")
    }
    // remoteOnly rows have no local file to judge, so they get no risk badge, and a missing
    // original is ignored once the record is fully archived.
    val risk = when {
        remoteOnly -> null
        original == null -> badge("检查中", EvidenceBadgeTone.MUTED)
        original == OriginalStatus.AVAILABLE -> null
        original == OriginalStatus.MISSING ->
            if (!record.isCompletelyArchived()) badge("原件丢失", EvidenceBadgeTone.WARNING) else null
        original == OriginalStatus.UNREADABLE ->
            badge("文件暂不可用", EvidenceBadgeTone.WARNING)
        else -> badge("原件校验未通过", EvidenceBadgeTone.WARNING)
    }
    // A missing local original takes the place of the cloud badge instead of showing as a separate risk.
    val displayedRisk = if (
        !remoteOnly &&
        original == OriginalStatus.MISSING &&
        !record.isCompletelyArchived() &&
        record.cloud != CloudStatus.FAILED
    ) {
        // Cannot be null, because these conditions are exactly the ones under which risk received
        // the missing-original badge.
        cloud = checkNotNull(risk)
        null
    } else risk
    // RETRY_ARCHIVE is checked before CONTINUE because a paid record would match both; APPLY needs
    // an available original, a tsaPath and a confirmed timestamp.
    val action = when {
        remoteOnly || record.isCompletelyArchived() || record.videoAbandoning -> null
        record.certificate == CertificateStatus.ISSUED &&
            record.cloud == CloudStatus.FAILED &&
            record.payment == PaymentStatus.PAID -> EvidenceRowAction.RETRY_ARCHIVE
        record.payment == PaymentStatus.PENDING || record.payment == PaymentStatus.PAID ->
            EvidenceRowAction.CONTINUE
        record.certificate != CertificateStatus.ISSUED &&
            original == OriginalStatus.AVAILABLE &&
            record.tsaPath != null &&
            record.timestampAt > 0L -> EvidenceRowAction.APPLY
        else -> null
    }
    // The extension is taken from the jpegPath file name, else the display name; text after the
    // last dot is kept only if it is non-blank and at most 8 chars, so clip.final_version falls
    // back to the media default.
    val path = record.jpegPath?.substringAfterLast('/')?.substringAfterLast('\\') ?: record.listDisplayName()
    val extension = path.substringAfterLast('.', "")
        .takeIf { it.isNotBlank() && it.length <= 8 }
        ?: record.mediaType.defaultExtension
    return EvidenceRowPresentation(
        name = record.listDisplayName(),
        extension = extension.uppercase(Locale.ROOT),
        typeLabel = record.mediaType.evidenceTypeLabel,
        certification = certificate,
        storage = cloud,
        fileWarning = displayedRisk,
        action = action,
    )
}

/**
 * Below 1024 it prints whole bytes, else it divides by the largest fitting binary unit and keeps
 * one decimal without a trailing .0: 1536 gives 1.5K and 2048 gives 2K.
 */
fun evidenceFileSize(bytes: Long): String {
    if (bytes < 0L) return "大小未知"
    val unit = when {
        bytes >= 1024L * 1024L * 1024L -> 1024.0 * 1024.0 * 1024.0 to "G"
        bytes >= 1024L * 1024L -> 1024.0 * 1024.0 to "M"
        bytes >= 1024L -> 1024.0 to "K"
        else -> return "${bytes}B"
    }
    // Locale.ROOT keeps the decimal separator a dot, which removeSuffix depends on.
    return String.format(Locale.ROOT, "%.1f", bytes / unit.first)
        .removeSuffix(".0") + unit.second
}
