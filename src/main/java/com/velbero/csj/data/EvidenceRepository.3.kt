/*
 * Resumes an interrupted photo capture: it loads the stored record, checks its JPEG through the
 * file store, and then either drops an empty reservation or brings the draft to a timestamped
 * state with a receipt. The dao holds records, the file store checks media and timestamp files,
 * and the service finds or requests remote timestamps. The whole sequence runs inside update. The
 * local JPEG is always checked before any network call, and a valid local timestamp file ends the
 * path early.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
    private val service: EvidenceService,
) {

    /**
     * Returns null when no record exists or when an empty reservation is discarded; otherwise it
     * returns the draft or the result of writeReceipt. When queryFirst is set, an existing remote
     * stamp is looked up before a new one is requested.
     */
    suspend fun resumePhoto(
        accountId: String,
        evidenceId: String,
        queryFirst: Boolean,
        canRequestTimestamp: () -> Boolean,
    ): EvidenceRecord? = update {
        val existing = dao.find(accountId, evidenceId)
            ?: return@update null
        val jpeg = photoJpeg(existing)
        // A missing JPEG is accepted only for an empty reservation; any other record has lost its
        // photo and fails locally.
        if (jpeg == null) {
            if (!existing.isEmptyPhotoReservation()) {
                throw LocalMaterialFailure("\u539f\u7167\u7247\u4e22\u5931")
            }
            removeEmptyPhotoDraft(existing)
            return@update null
        }
        val draft = finalizePhotoDraft(existing, jpeg, true)
        // A stamped draft whose local timestamp file still validates is complete, so no network is
        // needed; a missing file falls through to the remote path.
        if (draft.timestampAt > 0L && draft.tsaPath != null && draft.tsaSha256 != null) {
            val existingTimestamp = try {
                files.validatedTimestamp(accountId, jpeg, EvidenceMediaType.PHOTO)
            } catch (_: NoSuchFileException) {
                null
            }
            if (existingTimestamp != null) {
                verifyTimestampFile(draft, existingTimestamp)
                return@update draft
            }
        }
        // Checked only after the local shortcuts, so a completed draft still resumes while
        // offline.
        if (!canRequestTimestamp()) {
            throw RetryableServiceFailure("\u5f53\u524d\u672a\u8054\u7f51\uff0c\u7167\u7247\u5df2\u4fdd\u7559\u3002\u6062\u590d\u8054\u7f51\u540e\u53ef\u7ee7\u7eed\u539f\u7533\u8bf7\u3002")
        }
        val original = if (queryFirst || draft.timestampAt > 0L) {
            service.findTimestamp(accountId, evidenceId)
        } else {
            null
        }
        val remote = original ?: run {
            // An already stamped draft must reuse its original receipt instead of requesting a new one.
            if (draft.timestampAt > 0L) {
                throw LocalMaterialFailure("\u539f\u65f6\u95f4\u6233\u51ed\u8bc1\u6682\u4e0d\u53ef\u7528")
            }
            service.requestTimestamp(photoTimestampRequest(draft))
        }
        // Rebuilding the request from the draft ties the response to this capture. A draft with
        // timestampAt 0 accepts any positive remote time, but a draft at 1700 requires exactly
        // 1700.
        check(
            remote.record.request == photoTimestampRequest(draft) &&
                remote.record.timestampAt > 0L &&
                (
                    draft.timestampAt == 0L ||
                        draft.timestampAt == remote.record.timestampAt
                    )
        ) {
            "\u65f6\u95f4\u6233\u54cd\u5e94\u4e0e\u62cd\u6444\u8bb0\u5f55\u4e0d\u4e00\u81f4"
        }
        val stamped = draft.copy(
            timestampAt = remote.record.timestampAt,
        )
        // The record is written only when the stamp time actually changed.
        if (stamped != draft) {
            dao.put(stamped)
        }
        finalizePhotoDraft(stamped, jpeg, false)
        writeReceipt(stamped, jpeg, remote)
    }

    /**
     * Matches a photo slot that was reserved but never filled: not saved, no stamp, zero bytes and
     * no hash.
     */
    private fun EvidenceRecord.isEmptyPhotoReservation(): Boolean =
        mediaType == EvidenceMediaType.PHOTO &&
            pendingReview &&
            !saved &&
            timestampAt == 0L &&
            bytes == 0L &&
            sha256.isEmpty()

    private fun photoJpeg(record: EvidenceRecord): File? {
        check(record.mediaType == EvidenceMediaType.PHOTO) { "\u8bc1\u636e\u7c7b\u578b\u4e0d\u662f\u7167\u7247" }
        val path = record.jpegPath ?: throw LocalMaterialFailure("\u539f\u7167\u7247\u8def\u5f84\u7f3a\u5931")
        val jpeg = File(path)
        // The JPEG must sit in a directory named after the record id, so record e1 needs a path
        // like .../e1/photo.jpg.
        if (jpeg.parentFile?.name != record.id) {
            throw LocalMaterialFailure("\u7167\u7247\u76ee\u5f55\u4e0e\u8bc1\u636e\u7f16\u53f7\u4e0d\u4e00\u81f4")
        }
        return try {
            files.validatedJpeg(record.accountId, jpeg).also { validated ->
                if (
                    record.isEmptyPhotoReservation() &&
                    !hasJpegEndMarkers(validated)
                ) {
                    return null
                }
            }
        } catch (_: NoSuchFileException) {
            null
        } catch (e: IOException) {
            throw LocalMaterialFailure("\u539f\u7167\u7247\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u6743\u9650", e)
        } catch (e: SecurityException) {
            throw LocalMaterialFailure("\u539f\u7167\u7247\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u6743\u9650", e)
        }
    }

    // True when the file starts with the JPEG SOI marker and ends with the EOI marker.
    private fun hasJpegEndMarkers(jpeg: File): Boolean =
        FileChannel.open(jpeg.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val size = channel.size()
            // Four bytes are needed for both markers. The stream reads from the channel's current
            // position, so moving it to size - 2 makes the second read take the last two bytes.
            size >= 4L && DataInputStream(Channels.newInputStream(channel)).run {
                readUnsignedShort() == 0xFFD8 &&
                    run {
                        channel.position(size - 2L)
                        readUnsignedShort() == 0xFFD9
                    }
            }
        }
}
