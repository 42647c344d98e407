/*
 * Exposes account-scoped flows of evidence records from the DAO and ties local capture files to
 * their database records. Photo drafts first reserve a file, then store a pending placeholder
 * record, and delete the file if that write fails. Later cleanup removes a draft whose photo file
 * never appeared. Video, audio and screen files come from the file store, and audio and screen are
 * refused while a pending capture of the same type exists.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.LocalAudioCapture
import com.velbero.csj.data.files.LocalCapture
import com.velbero.csj.data.files.LocalScreenCapture
import com.velbero.csj.data.files.LocalVideoCapture
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
    private val service: EvidenceService,
    private val certificates: File,
) {
    /**
     * Coroutine mutex, which lets only one coroutine at a time run a section guarded by it.
     */
    private val writes = Mutex()

    fun observe(accountId: String): Flow<List<EvidenceRecord>> = dao.observe(accountId)

    fun observeCloud(accountId: String): Flow<List<EvidenceRecord>> = dao.observeCloud(accountId)

    fun observeOne(accountId: String, evidenceId: String): Flow<EvidenceRecord?> {
        return dao.observeOne(accountId, evidenceId)
    }

    fun observePendingPhotos(accountId: String): Flow<List<EvidenceRecord>> = dao.observePendingPhotos(accountId)

    /**
     * Unlike photos, which come as a list, each timed media type yields at most one pending
     * record.
     */
    fun observePendingVideo(accountId: String): Flow<EvidenceRecord?> =
        dao.observePendingTimedCapture(accountId, EvidenceMediaType.VIDEO)

    fun observePendingAudio(accountId: String): Flow<EvidenceRecord?> =
        dao.observePendingTimedCapture(accountId, EvidenceMediaType.AUDIO)

    fun observePendingScreen(accountId: String): Flow<EvidenceRecord?> =
        dao.observePendingTimedCapture(accountId, EvidenceMediaType.SCREEN)

    // 先预留拍照文件并写入占位记录；记录写入失败时删除预留的空文件。
    suspend fun preparePhotoDraft(
        accountId: String,
        capturedAt: Long,
        location: GeoPoint?,
    ): LocalCapture = update {
        // The file comes first so that its id and JPEG path can become the record's id and
        // jpegPath.
        val capture = files.prepare(accountId, capturedAt)
        try {
            // A zero duration, an empty MIME type and a zero size mark the record as an unfilled
            // placeholder, and pending is true.
            dao.put(
                EvidenceRecord(
                    accountId = accountId,
                    id = capture.id,
                    capturedAt = capturedAt,
                    durationMillis = 0,
                    mimeType = "",
                    sizeBytes = 0,
                    latitude = location?.latitude,
                    longitude = location?.longitude,
                    jpegPath = capture.jpeg.absolutePath,
                    pending = true,
                ),
            )
        } catch (failure: Exception) {
            files.deleteEmptyCapture(accountId, capture)
            // Rethrown after the empty file is removed, so the caller still sees the original
            // failure.
            throw failure
        }
        capture
    }

    // 没有记录时删除空文件；记录仍是同一路径的空占位且照片文件不存在时移除该草稿。
    suspend fun cleanupIncomplete(accountId: String, capture: LocalCapture) {
        update {
            // No record means the placeholder was never stored, so only the reserved file needs
            // removing.
            val record = dao.find(accountId, capture.id)
            if (record == null) {
                files.deleteEmptyCapture(accountId, capture)
            } else if (isEmptyPhotoReservation(record) && record.jpegPath == capture.jpeg.absolutePath) {
                try {
                    if (photoJpeg(record) == null) removeEmptyPhotoDraft(record)
                } catch (failure: LocalMaterialFailure) {
                    // 本地材料读取失败时保留草稿。
                }
            }
        }
    }

    suspend fun prepareVideo(accountId: String, capturedAt: Long): LocalVideoCapture =
        withContext(Dispatchers.IO) {
            files.prepareVideo(accountId, capturedAt)
        }

    suspend fun cleanupIncompleteVideo(accountId: String, capture: LocalVideoCapture) {
        withContext(Dispatchers.IO) {
            files.deleteEmptyVideoCapture(accountId, capture)
        }
    }

    // 已有待处理录音时不再准备新的录音文件。
    suspend fun prepareAudio(accountId: String, capturedAt: Long): LocalAudioCapture = update {
        requireNoPendingAudio(accountId)
        files.prepareAudio(accountId, capturedAt)
    }

    // 只放弃尚未写入记录的录音文件。
    suspend fun discardAudioCapture(accountId: String, capture: LocalAudioCapture): Unit = update {
        // A stored record means the audio was already committed, so its file is not discarded
        // here.
        if (dao.find(accountId, capture.id) != null) {
            throw IllegalStateException("已提交的录音需要从待处理记录放弃")
        }
        files.discardAudioCapture(accountId, capture)
    }

    // 已有待处理录屏时不再准备新的录屏文件。
    suspend fun prepareScreen(accountId: String, capturedAt: Long): LocalScreenCapture = update {
        requireNoPendingScreen(accountId)
        files.prepareScreen(accountId, capturedAt)
    }

}
