/*
 * Exposes account-scoped flows of evidence records from the DAO and ties local capture files to
 * their database records. Photo drafts first reserve a file, then store a pending placeholder
 * record, and delete the file if that write fails. Later cleanup removes a draft whose photo file
 * never appeared. Video, audio and screen files come from the file store, and audio and screen are
 * refused while a pending capture of the same type exists.
 */
package com.velbero.csj.data

import android.util.AtomicFile
import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.LocalAudioCapture
import com.velbero.csj.data.files.LocalCapture
import com.velbero.csj.data.files.LocalScreenCapture
import com.velbero.csj.data.files.LocalVideoCapture
import com.velbero.csj.data.files.probeScreenRecording
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 本地与远程证据仓库，按账号读写证据记录。 */
class EvidenceRepository(
    internal val dao: EvidenceDao,
    internal val files: EvidenceFileStore,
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
            // A zero timestamp, an empty hash and a zero size mark the record as an unfilled
            // placeholder, and pendingReview is true.
            dao.put(
                EvidenceRecord(
                    accountId = accountId,
                    id = capture.id,
                    capturedAt = capturedAt,
                    timestampAt = 0,
                    sha256 = "",
                    bytes = 0,
                    latitude = location?.latitude,
                    longitude = location?.longitude,
                    jpegPath = capture.jpeg.absolutePath,
                    pendingReview = true,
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
            } else if (record.isEmptyPhotoReservation() && record.jpegPath == capture.jpeg.absolutePath) {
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

    suspend fun beginScreenCapture(accountId: String, capturedAt: Long): LocalScreenCapture =
        prepareScreen(accountId, capturedAt)

    /*
     * Wraps the evidence DAO and file store so capture files can be fingerprinted on the IO dispatcher
     * and photo drafts can be finalized or dropped. Fingerprinting reads size and modification time,
     * hashes through the file store, then reads both again so a file that changed during hashing is
     * rejected. Calls that change records run through update, and photo persistence first checks that
     * the stored record points at the capture's own JPEG.
     */
    suspend fun videoFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        fingerprint(accountId, file, EvidenceMediaType.VIDEO)
    }

    suspend fun audioFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        fingerprint(accountId, file, EvidenceMediaType.AUDIO)
    }

    suspend fun screenFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        // Screen recordings go through validateTimedMaterial instead of fingerprint, and only the
        // fingerprint from the returned pair is kept.
        validateTimedMaterial(accountId, file, EvidenceMediaType.SCREEN, null).first
    }

    suspend fun discardIncompleteScreen(accountId: String, capture: LocalScreenCapture): Unit = update {
        files.discardIncompleteScreen(accountId, capture)
    }

    private fun fingerprint(accountId: String, file: File, mediaType: EvidenceMediaType): CaptureFingerprint {
        val original = files.validatedOriginal(accountId, file, mediaType)
        val modifiedAt = original.lastModified()
        val sizeBytes = original.length()
        // A zero modification time or an empty file counts as unreadable, so a 0-byte file fails
        // here before any hashing starts.
        if (modifiedAt == 0L || sizeBytes <= 0L) {
            throw LocalMaterialFailure("原件不可读取")
        }
        val sha256 = files.digest(accountId, original, mediaType)
        // The original must be unchanged while it was being hashed.
        if (modifiedAt != original.lastModified() || sizeBytes != original.length()) {
            throw LocalMaterialFailure("读取时原件已变化")
        }
        return CaptureFingerprint(modifiedAt = modifiedAt, bytes = sizeBytes, sha256 = sha256)
    }

    suspend fun persistPhotoDraft(accountId: String, capture: LocalCapture, scan: Boolean = true): EvidenceRecord = update {
        val record = requireRecord(accountId, capture.id)
        // check throws if the paths differ, so one capture cannot finalize another record's draft.
        check(record.jpegPath == capture.jpeg.absolutePath) { "照片路径与取证记录不一致" }
        // A null from photoJpeg means the JPEG is not on disk yet; scan is passed on unchanged.
        finalizePhotoDraft(record, photoJpeg(record) ?: throw LocalMaterialFailure("照片尚未写入本机"), scan)
    }

    suspend fun releaseUnsubmittedPhoto(accountId: String, evidenceId: String): Unit = update {
        // A missing record is a silent no-op, so releasing the same id twice does nothing the
        // second time.
        val record = dao.find(accountId, evidenceId) ?: return@update
        // Only an untimestamped photo draft that was never saved may be dropped.
        if (
            record.mediaType != EvidenceMediaType.PHOTO ||
            !record.pendingReview ||
            record.saved ||
            record.timestampAt != 0L ||
            record.tsaPath != null
        ) return@update
        dao.removeTimedDraft(accountId, evidenceId, EvidenceMediaType.PHOTO)
    }

    /*
     * Resumes an interrupted photo capture: it loads the stored record, checks its JPEG through the
     * file store, and then either drops an empty reservation or brings the draft to a timestamped
     * state with a receipt. The dao holds records, the file store checks media and timestamp files,
     * and the service finds or requests remote timestamps. The whole sequence runs inside update. The
     * local JPEG is always checked before any network call, and a valid local timestamp file ends the
     * path early.
     */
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
            service.requestTimestamp(draft.photoTimestampRequest())
        }
        // Rebuilding the request from the draft ties the response to this capture. A draft with
        // timestampAt 0 accepts any positive remote time, but a draft at 1700 requires exactly
        // 1700.
        check(
            remote.record.request == draft.photoTimestampRequest() &&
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

    /*
     * Registers locally captured photo, video, audio and screen recordings as evidence records in the
     * DAO, after checking that the file on disk is the unchanged original. Timed captures run inside
     * update: validateTimedMaterial fingerprints the file and measures its duration, and then either
     * an existing draft is resumed or a new record is stored and passed to submitTimedDraft. Photos
     * take a separate path, where an empty reservation record is filled with the finished JPEG's size
     * and hash. Every path shares the file store and the DAO, and new timed records are written only
     * after their file passes validation.
     */
    /**
     * Holds no state of its own beyond dao and files, so everything a call depends on lives in those
     * two collaborators.
     */
    private suspend fun finalizePhotoDraft(
        record: EvidenceRecord,
        jpeg: File,
        scan: Boolean
    ): EvidenceRecord {
        // Both I/O and security failures while hashing are rewrapped as LocalMaterialFailure, so
        // callers handle a single local-material error type.
        val fingerprint = try {
            fingerprint(record.accountId, jpeg, EvidenceMediaType.PHOTO)
        } catch (e: IOException) {
            throw LocalMaterialFailure("无法核验原照片", e)
        } catch (e: SecurityException) {
            throw LocalMaterialFailure("无法核验原照片", e)
        }
        // A reservation that already carries a size and hash is treated as final: the JPEG must
        // match it exactly, and on a mismatch the call throws without writing anything.
        if (!record.isEmptyPhotoReservation()) {
            if (record.bytes != fingerprint.bytes || record.sha256 != fingerprint.sha256) {
                throw LocalMaterialFailure("照片文件已发生变化，本次拍照无法继续申请。")
            }
            return record
        }
        // An empty reservation takes over the size and hash of the finished JPEG.
        val filled = record.copy(sha256 = fingerprint.sha256, bytes = fingerprint.bytes)
        dao.put(filled)
        // The media scan runs only after the filled record is saved, and only when scan is true.
        if (scan) {
            files.scan(record.accountId, jpeg)
        }
        return filled
    }

    /**
     * The capture file is deleted before the DAO row. If jpegPath is null, requireNotNull throws
     * before anything is removed.
     */
    private suspend fun removeEmptyPhotoDraft(record: EvidenceRecord) {
        files.deleteEmptyCapture(record.accountId, LocalCapture(record.id, File(requireNotNull(record.jpegPath))))
        dao.removeEmptyPhotoDraft(record.accountId, record.id)
    }

    /**
     * Location is attached only when both coordinates are present. For example, latitude 31.2 with
     * a null longitude gives a request with no GeoPoint.
     */
    private fun EvidenceRecord.photoTimestampRequest(): TimestampRequest = TimestampRequest(
        accountId,
        id,
        capturedAt,
        sha256,
        bytes,
        if (latitude == null || longitude == null) null else GeoPoint(latitude, longitude)
    )

    /**
     * latestLocation is called only after validation passes and canRequestTimestamp returns true,
     * so the position is read at the last step before the record is built.
     */
    suspend fun registerVideo(
        accountId: String,
        capture: LocalVideoCapture,
        capturedAt: Long,
        latestLocation: () -> GeoPoint?,
        expectedFingerprint: CaptureFingerprint? = null,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = registerTimedCapture(
        accountId,
        capture.id,
        capture.file,
        capturedAt,
        latestLocation,
        EvidenceMediaType.VIDEO,
        expectedFingerprint,
        canRequestTimestamp
    )

    /**
     * The fixed location is wrapped in a lambda so audio can share registerTimedCapture with
     * video.
     */
    suspend fun registerAudio(
        accountId: String,
        capture: LocalAudioCapture,
        capturedAt: Long,
        location: GeoPoint?,
        expectedFingerprint: CaptureFingerprint? = null,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = registerTimedCapture(
        accountId,
        capture.id,
        capture.file,
        capturedAt,
        { location },
        EvidenceMediaType.AUDIO,
        expectedFingerprint,
        canRequestTimestamp
    )

    suspend fun registerScreen(
        accountId: String,
        capture: LocalScreenCapture,
        capturedAt: Long,
        elapsedMillis: Long,
        location: GeoPoint?,
        remark: String,
        expectedFingerprint: CaptureFingerprint,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = update {
        RegisterScreenAction(
            capture, elapsedMillis, this@EvidenceRepository, accountId, expectedFingerprint, canRequestTimestamp, remark, capturedAt, location
        ).register()
    }

    private suspend fun registerTimedCapture(
        accountId: String,
        evidenceId: String,
        file: File,
        capturedAt: Long,
        latestLocation: () -> GeoPoint?,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint?,
        canRequestTimestamp: () -> Boolean
    ): EvidenceRecord = update {
        val label = mediaType.timedCaptureName()
        // The file's parent directory must be named after the evidence id. A file under a folder
        // named abc passes for id abc; for id xyz, require throws IllegalArgumentException.
        require(file.parentFile?.name == evidenceId) { "$label\u76ee\u5f55\u4e0e\u8bc1\u636e\u7f16\u53f7\u4e0d\u5339\u914d" }

        // An existing record means this is a retry. Its stored path must equal this file, and then
        // resumeTimedDraft takes over with no fresh validation here.
        dao.find(accountId, evidenceId)?.let { existing ->
            check(existing.jpegPath == file.absolutePath)
            return@update resumeTimedDraft(existing, mediaType, expectedFingerprint)
        }

        // Only audio checks for another pending record before a new one is created.
        if (mediaType == EvidenceMediaType.AUDIO) requireNoPendingAudio(accountId)
        val (fingerprint, durationMillis) = validateTimedMaterial(
            accountId, file, mediaType, expectedFingerprint
        )

        if (!canRequestTimestamp()) {
            throw RetryableServiceFailure("当前未联网，${label}已保留。请检查网络后重试。")
        } else {
            val location = latestLocation()
            val record = EvidenceRecord(
                accountId = accountId,
                id = evidenceId,
                capturedAt = capturedAt,
                timestampAt = 0L,
                sha256 = fingerprint.sha256,
                bytes = fingerprint.bytes,
                latitude = location?.latitude,
                longitude = location?.longitude,
                jpegPath = file.absolutePath,
                pendingReview = true,
                mediaType = mediaType,
                durationMillis = durationMillis
            )
            dao.put(record)
            submitTimedDraft(record, file, queryFirst = false)
        }
    }

    internal fun validateTimedMaterial(
        accountId: String,
        file: File,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint?
    ): Pair<CaptureFingerprint, Long> {
        // Size and modification time are read before the duration probe and hashing, so a change
        // made while those run is caught by the later comparison.
        val validated = files.validatedOriginal(accountId, file, mediaType)
        val expectedModified = validated.lastModified()
        val expectedBytes = validated.length()
        val durationMillis = when (mediaType) {
            EvidenceMediaType.VIDEO -> files.videoDurationMillis(accountId, validated)
            EvidenceMediaType.AUDIO -> files.audioDurationMillis(accountId, validated)
            EvidenceMediaType.SCREEN -> files.screenDurationMillis(
                accountId,
                validated
            )

            // A PHOTO reaching this branch throws IllegalStateException, because photos have no
            // capture duration.
            EvidenceMediaType.PHOTO -> error("照片没有采集时长")
        }
        val fingerprint = fingerprint(accountId, validated, mediaType)
        // A mismatch in time or size, or with a non-null expectedFingerprint, ends the request.
        // When expectedFingerprint is null, only the before-and-after comparison applies.
        if (fingerprint.modifiedAt != expectedModified || fingerprint.bytes != expectedBytes || expectedFingerprint != null && fingerprint != expectedFingerprint) {
            val label = mediaType.timedCaptureName()
            throw LocalMaterialFailure("$label\u539f\u4ef6\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u672c\u6b21$label\u65e0\u6cd5\u7ee7\u7eed\u7533\u8bf7")
        }
        return fingerprint to durationMillis
    }

    /*
     * Guards against starting a capture while an audio or screen one is still pending, and resumes
     * video, audio and screen drafts inside update. Screen resumption finishes the rename, then either
     * adopts a matching legacy-confirmed server receipt or moves on to timestamping or resubmission.
     */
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

    /*
     * Requests a timestamp for a screen-recording draft, then renames its local file to a target name
     * derived from the receipt, and finally writes the receipt. The record is stored with a pending
     * rename target before the move, and again with the new path after it. This lets
     * finishScreenRename handle a record whose file has already been moved. Fingerprint checks compare
     * the file with the stored hash, size and modification time.
     */
    suspend fun submitScreenDraft(
        record: EvidenceRecord, queryFirst: Boolean
    ): EvidenceRecord {
        val request = record.timedCaptureRequest()
        // With queryFirst set, an existing timestamp is looked up first, and a null result falls
        // through to a new request.
        val receipt = (if (queryFirst) {
            service.findTimestamp(request.accountId, request.evidenceId)
        } else {
            null
        }) ?: try {
            service.requestTimestamp(request)
        } catch (failure: RetryableServiceFailure) {
            // The timed draft is removed only on a fresh submission; with queryFirst it is kept,
            // and the failure is rethrown either way.
            if (!queryFirst) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, EvidenceMediaType.SCREEN)
            }
            throw failure
        } catch (failure: BusinessFailure) {
            if (!queryFirst) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, EvidenceMediaType.SCREEN)
            }
            throw failure
        }
        // The receipt must echo the exact request and carry a positive timestamp before any local
        // state changes.
        check(receipt.record.request == request && receipt.record.timestampAt > 0L) { "时间戳响应与录屏记录不一致" }

        val source = File(requireNotNull(record.jpegPath))
        val timedName = files.screenRenameTarget(
            record.accountId, source, receipt.screen?.fileName
        )
        val timed = record.copy(
            timestampAt = receipt.record.timestampAt,
            screenRenameTarget = timedName?.absolutePath
        )
        // The pending target is persisted before the move, so the record is never left pointing at
        // a missing path with no target.
        dao.put(timed)
        val renamed = finishScreenRename(timed)
        return writeReceipt(renamed, File(requireNotNull(renamed.jpegPath)), receipt)
    }

    private suspend fun finishScreenRename(
        record: EvidenceRecord,
        expected: CaptureFingerprint? = null
    ): EvidenceRecord {
        val currentPath = record.jpegPath
            ?: throw LocalMaterialFailure("找不到本机录屏路径")
        val current = File(currentPath)
        val timedTarget = record.screenRenameTarget?.let(::File)
        // A pending target with no source left means the file was already moved; verify it after the rename instead.
        val alreadyRenamed = timedTarget != null
            && Files.notExists(current.toPath(), LinkOption.NOFOLLOW_LINKS)
        if (!alreadyRenamed) checkScreenFingerprint(record, current, expected)
        // With no pending target, the record is returned unchanged once the source check passes.
        val renamed = timedTarget ?: return record
        val target = files.renameScreen(record.accountId, current, renamed)
        if (alreadyRenamed) checkScreenFingerprint(record, target, expected)
        val updated = record.copy(
            jpegPath = target.absolutePath, screenRenameTarget = null
        )
        dao.put(updated)
        return updated
    }

    @Throws(LocalMaterialFailure::class)
    private fun checkScreenFingerprint(
        record: EvidenceRecord,
        initial: File,
        expected: CaptureFingerprint?
    ) {
        val current = fingerprint(
            record.accountId, initial, EvidenceMediaType.SCREEN
        )
        // When the caller supplies expected, the whole fingerprint must also match it.
        val unchanged = current.sha256 == record.sha256
            && current.bytes == record.bytes
            && current.modifiedAt == record.screenModifiedAt
            && (expected == null || current == expected)
        if (!unchanged) {
            throw LocalMaterialFailure("录屏原件已发生变化，本次录屏无法继续申请")
        }
    }

    /*
     * Resumes timed-capture evidence drafts (video or audio) and submits them to a timestamp service,
     * saving the results through the DAO. resumeTimedDraft checks the record's type, its state and the
     * fingerprint of the local original. It then either confirms an existing timestamp or calls
     * submitTimedDraft, which gets a receipt, checks it, stores the timestamp and writes the receipt.
     */
    private suspend fun submitTimedDraft(record: EvidenceRecord, original: File, queryFirst: Boolean): EvidenceRecord {
        val request = record.timedCaptureRequest()
        // Reuse an existing receipt when asked to; a failed new request discards the draft before rethrowing.
        val receipt = (if (queryFirst) service.findTimestamp(request.accountId, request.evidenceId) else null)
            ?: try {
                service.requestTimestamp(request)
            } catch (failure: RetryableServiceFailure) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, record.mediaType)
                throw failure
            } catch (failure: BusinessFailure) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, record.mediaType)
                throw failure
            }
        // The receipt must carry exactly the request that was built; a mismatch throws before
        // anything is stored.
        if (receipt.record.request != request) throw IllegalStateException("时间戳响应与${record.mediaType.timedCaptureName()}记录不一致")
        val updated = record.copy(timestampAt = receipt.record.timestampAt)
        // The timestamp is stored before writeReceipt runs, so a later resume sees timestampAt > 0
        // and calls ensureTimestamp instead of requesting again.
        dao.put(updated)
        return writeReceipt(updated, original, receipt)
    }

    suspend fun abandonVideo(accountId: String, evidenceId: String) = abandonTimedCapture(accountId, evidenceId, EvidenceMediaType.VIDEO)
    suspend fun abandonAudio(accountId: String, evidenceId: String) = abandonTimedCapture(accountId, evidenceId, EvidenceMediaType.AUDIO)

    private suspend fun resumeTimedDraft(
        record: EvidenceRecord,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint? = null,
    ): EvidenceRecord {
        val name = mediaType.timedCaptureName()
        check(record.mediaType == mediaType) { "证据类型不是$name" }
        check(!record.videoAbandoning) { "${name}正在删除" }
        // Saved records come back unchanged, without reading the original.
        if (record.saved) return record
        check(record.pendingReview) { "该${name}申请不能恢复" }
        val original = previewFile(record)
            ?: throw LocalMaterialFailure("${name}原件丢失或无法读取")
        val current = fingerprint(record.accountId, original, mediaType)
        // Byte count and SHA-256 must match the stored values; expectedFingerprint is compared
        // only when given, since a null makes the let result null and "== true" false.
        if (
            current.bytes != record.bytes ||
            current.sha256 != record.sha256 ||
            expectedFingerprint?.let { current != it } == true
        ) {
            throw LocalMaterialFailure("${name}原件已发生变化，本次${name}无法继续申请")
        }
        // queryFirst is true, so a retry first looks for a receipt left by an earlier attempt.
        return if (record.timestampAt > 0L) ensureTimestamp(record) else submitTimedDraft(record, original, true)
    }

    /*
     * Manages screen-recording evidence records by pairing a local DAO with a remote service, running
     * each operation inside update. Abandoning is allowed only for a pending, unsaved screen
     * recording. Finishing delivery takes an already confirmed recording through upload and then
     * certificate issuance, saving the status after each step so a retry skips what already succeeded.
     * An error from either step is held until both steps have been tried, then the first one is
     * thrown.
     */
    /** Abandons a pending screen recording by requesting timed removal of its capture. */
    suspend fun abandonScreen(accountId: String, evidenceId: String) = update {
        // A missing record makes abandoning a silent no-op rather than an error.
        val record = dao.find(accountId, evidenceId) ?: return@update
        check(record.mediaType == EvidenceMediaType.SCREEN && record.pendingReview && !record.saved) {
            "只有待处理的录屏可以放弃"
        }
        requestTimedCaptureRemoval(record)
    }

    /** Finishes an already confirmed screen recording and retries only missing steps. */
    suspend fun finishScreenDelivery(
        accountId: String,
        evidenceId: String,
        onProgress: (Int) -> Unit
    ): EvidenceRecord = update {
        val initial = requireRecord(accountId, evidenceId)
        check(initial.legacyScreenConfirmed) { "该录屏需要通过申请出证交付" }
        var current = initial
        var deferredError: Exception? = null

        // Upload runs only when a JPEG path exists and is not yet verified; a verified record goes
        // straight to the certificate check.
        if (current.jpegPath != null && current.upload != UploadStatus.VERIFIED) {
            current = current.copy(upload = UploadStatus.UPLOADING)
            // UPLOADING is saved before the network call, so the in-progress state is stored.
            dao.put(current)
            try {
                current = ensureTimestamp(current)
                val media = checkedFiles(current)
                service.upload(accountId, evidenceId, media.first, media.second, onProgress)
                current = current.copy(upload = UploadStatus.VERIFIED, cloud = CloudStatus.SAVED)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                current = current.copy(upload = UploadStatus.FAILED)
                deferredError = exception
            }
            dao.put(current)
        }

        // The certificate is reissued when its status is not ISSUED or its file is missing, even
        // if the upload just failed.
        if (current.certificate != CertificateStatus.ISSUED ||
            current.certificatePath == null ||
            !File(current.certificatePath).isFile
        ) {
            try {
                current = storeScreenCertificate(current, service.issueScreenCertificate(accountId, evidenceId))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                current = current.copy(certificate = CertificateStatus.FAILED)
                dao.put(current)
                // An earlier upload error takes priority over this certificate error.
                deferredError = deferredError ?: exception
            }
        }

        deferredError?.let { throw it }
        current
    }

    /*
     * Removes timed-capture evidence records for an account: the abandon and delete entry points each
     * look up a record, check that it may be removed, and pass it to requestTimedCaptureRemoval. That
     * method saves the record with the abandoning flag set and then finishes the removal.
     * reconcileVideoAbandons later retries every removal still flagged for the account. All public
     * work runs inside update.
     */
    private suspend fun abandonTimedCapture(accountId: String, evidenceId: String, mediaType: EvidenceMediaType) = update {
        val record = dao.find(accountId, evidenceId)
        // A missing record is a no-op, so repeating the call after a completed removal succeeds.
        if (record == null) {
            // Nothing left to abandon.
        } else {
            // Only an unsaved record that is pending review and has the requested media type may
            // be abandoned; anything else throws.
            if (record.mediaType != mediaType || !record.pendingReview || record.saved) {
                error("只有未保存的待处理${mediaType.timedCaptureName()}可以放弃")
            }
            requestTimedCaptureRemoval(record)
        }
    }

    suspend fun deleteSavedLocalVideo(accountId: String, evidenceId: String) = update {
        val record = dao.find(accountId, evidenceId)
        if (record == null) {
            // Nothing left to delete.
        } else {
            if (!record.canRemoveSavedLocalVideo) {
                error("这条录像当前不能删除")
            }
            requestTimedCaptureRemoval(record)
        }
    }

    suspend fun deleteSavedLocalAudio(accountId: String, evidenceId: String) = update {
        val record = dao.find(accountId, evidenceId)
        if (record == null) {
            return@update
        }
        if (!record.canRemoveSavedLocalAudio) {
            error("这条录音当前不能删除")
        }
        requestTimedCaptureRemoval(record)
    }

    // Finishes every pending removal; the first failure is rethrown once all records were tried.
    suspend fun reconcileVideoAbandons(accountId: String): Unit = update {
        var firstFailure: Exception? = null
        // A failure on one record does not stop the others from being tried.
        dao.abandoningTimedCaptures(accountId).forEach { record ->
            try {
                finishTimedCaptureRemoval(record)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (firstFailure == null) {
                    firstFailure = failure
                }
            }
        }
        firstFailure?.let { throw it }
    }

    // Persists the abandoning flag first, then completes the removal.
    private suspend fun requestTimedCaptureRemoval(record: EvidenceRecord) {
        // SCREEN records may lack jpegPath; every other type needs one.
        if (record.jpegPath == null && record.mediaType != EvidenceMediaType.SCREEN) {
            error("找不到本机${record.mediaType.timedCaptureName()}路径")
        }
        val deleting = record.copy(
            videoAbandoning = true
        )
        // Saving the flag before finishing means a removal that fails midway stays recorded as
        // abandoning.
        dao.put(deleting)
        finishTimedCaptureRemoval(deleting)
    }

    /*
     * Keeps local evidence records, their original files on disk and the cloud evidence service
     * consistent. Removing a timed capture first abandons it on the service, then deletes the local
     * draft file, then drops the database row. A cloud refresh checks each cloud item against the
     * local record and marks it as submitted and saved. Reads of original files go through
     * validatedOriginal, which adds a directory check for non-photo media before the file store's own
     * validation.
     */
    /**
     * The service call comes before any file or row is deleted, so a rejected abandon leaves the
     * draft on disk. A missing path is allowed only for SCREEN; VIDEO and AUDIO need one, and
     * PHOTO always fails with an IllegalStateException.
     */
    private suspend fun finishTimedCaptureRemoval(record: EvidenceRecord) {
        val original = record.jpegPath?.let(::File)
        if (original == null && record.mediaType != EvidenceMediaType.SCREEN) {
            throw LocalMaterialFailure("找不到本机${record.mediaType.timedCaptureName()}路径")
        }
        try {
            when (record.mediaType) {
                EvidenceMediaType.VIDEO -> service.abandonVideo(record.accountId, record.id)
                EvidenceMediaType.AUDIO -> service.abandonAudio(record.accountId, record.id)
                EvidenceMediaType.SCREEN -> service.abandonScreen(record.accountId, record.id)
                EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
            }
        } catch (exc: BusinessFailure) {
            // Clear the abandoning flag before rethrowing.
            dao.put(record.copy(videoAbandoning = false))
            throw exc
        }
        when (record.mediaType) {
            EvidenceMediaType.VIDEO -> {
                files.deleteVideoDraft(record.accountId, record.id, requireNotNull(original))
            }
            EvidenceMediaType.AUDIO -> {
                files.deleteAudioDraft(record.accountId, record.id, requireNotNull(original))
            }
            EvidenceMediaType.SCREEN -> {
                // A screen draft is deleted only when both a path and a modification time are
                // recorded; otherwise only the database row is removed below.
                if (original != null && record.screenModifiedAt != null) {
                    files.deleteScreenDraft(
                        record.accountId,
                        record.id,
                        original,
                        record.screenRenameTarget?.let(::File),
                        CaptureFingerprint(
                            record.screenModifiedAt,
                            record.bytes,
                            record.sha256,
                        ),
                    )
                }
            }
            EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
        }
        dao.removeAbandonedTimedCapture(record.accountId, record.id, record.mediaType)
    }

    /**
     * A cloud item whose account, media type, digest or size differs from the local record throws
     * and stops the loop partway through the list.
     */
    suspend fun refreshCloud(accountId: String) = update {
        service.listCloud(accountId).forEach { evidence ->
            val request = evidence.request
            if (request.accountId != accountId) error("证据记录账号不匹配")
            val existing = dao.find(accountId, request.evidenceId)
            // Records already being abandoned are skipped, so a refresh cannot mark them as saved
            // again.
            if (existing?.videoAbandoning == true) return@forEach
            val local = existing ?: evidence.asRecord()
            if (local.mediaType != request.mediaType ||
                local.sha256 != request.sha256 ||
                local.bytes != request.bytes
            ) {
                error("云端证据与本机原件信息不一致")
            }
            val rehydrated = local.copy(
                saved = true,
                pendingReview = false,
                upload = UploadStatus.VERIFIED,
                certificate = CertificateStatus.ISSUED,
                cloud = CloudStatus.SAVED,
            )
            // The comparison is structural, so an unchanged record is not rewritten. A record that
            // exists only in the cloud (existing is null) is always written.
            if (rehydrated != existing) dao.put(rehydrated)
        }
    }

    suspend fun originalStatus(
        record: EvidenceRecord,
        verifyDigest: Boolean = false,
    ): OriginalStatus = withContext(Dispatchers.IO) {
        OriginalStatusCheck(record, this@EvidenceRepository, verifyDigest).check()
    }

    suspend fun previewFile(record: EvidenceRecord): File? = withContext(Dispatchers.IO) {
        PreviewFileLookup(record, this@EvidenceRepository).lookup()
    }

    @Throws(LocalMaterialFailure::class, IOException::class)
    internal fun validatedOriginal(record: EvidenceRecord, candidate: File): File {
        // Timed captures must sit in a directory named after the evidence id.
        if (record.mediaType != EvidenceMediaType.PHOTO &&
            candidate.parentFile?.name != record.id
        ) {
            throw LocalMaterialFailure("${record.mediaType.timedCaptureName()}目录与证据编号不匹配")
        }
        return files.validatedOriginal(record.accountId, candidate, record.mediaType)
    }

    /*
     * Restores, saves and prepares payment orders for evidence records, running each flow inside
     * update after loading the record by account and evidence id. prepareOrder resolves the local
     * timestamp, checks the video and timestamp files, marks the record saved, uploads unless already
     * verified, then stores a quote. The DAO row is written before and after the upload, so the stored
     * upload status follows its progress or failure.
     */
    suspend fun restoreMaterials(accountId: String, evidenceId: String) = update { ensureTimestamp(requireRecord(accountId, evidenceId)) }

    suspend fun save(accountId: String, evidenceId: String) = update { saveLocal(requireRecord(accountId, evidenceId)) }

    suspend fun prepareOrder(accountId: String, evidenceId: String, onProgress: (Int) -> Unit) = update {
        val current = requireRecord(accountId, evidenceId)
        // Pending or paid records return unchanged, so a repeated call does not request a new
        // quote.
        if (current.payment in setOf(PaymentStatus.PENDING, PaymentStatus.PAID)) return@update current
        // A record confirmed on the legacy screen or with an issued certificate fails here with
        // IllegalStateException.
        check(!current.legacyScreenConfirmed && current.certificate != CertificateStatus.ISSUED) { "该证据已经认证或出证" }
        var record = resolveLocalTimestamp(current)
        // The timestamp step may set legacyScreenConfirmed; such a record returns without upload
        // or quote.
        if (record.legacyScreenConfirmed) return@update record
        val (original, tsa) = checkedFiles(record)
        record = markSaved(record)
        if (record.upload != UploadStatus.VERIFIED) {
            dao.put(record.copy(upload = UploadStatus.UPLOADING))
            // Cancellation is rethrown before the generic handler, so a cancelled upload is not
            // stored as FAILED and stays UPLOADING.
            try {
                service.upload(accountId, evidenceId, original, tsa, onProgress)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                dao.put(record.copy(upload = UploadStatus.FAILED))
                throw error
            }
            record = record.copy(upload = UploadStatus.VERIFIED)
            dao.put(record)
        }
        // A quote is requested only once the upload is verified, either earlier or just now.
        val quote = service.quote(accountId, evidenceId)
        record = record.copy(orderId = quote.id, amountCents = quote.amountCents, quoteExpiresAt = quote.expiresAt)
        dao.put(record)
        return@update record
    }

    /*
     * Runs payment for a stored evidence record. Each operation loads the account's record, checks it,
     * gets a payment status from the remote service and saves the result through the DAO. Both
     * operations run inside update and need the record to already carry an orderId.
     */
    suspend fun submitPayment(accountId: String, evidenceId: String): EvidenceRecord =
        update {
            var record = requireRecord(accountId, evidenceId)
            
            // 材料须已核验且报价未过期才能付款
            if (!record.issuance.canPay(System.currentTimeMillis())) {
                throw IllegalStateException("材料未核验或报价已过期")
            }
            
            // 确保记录已带时间戳
            record = ensureTimestamp(record)
            
            // 校验本地文件
            checkedFiles(record)
            // A missing orderId stops payment here with IllegalArgumentException, before any state
            // is written.
            val orderId = requireNotNull(record.orderId)
            
            // 先标记为 PENDING 待付款确认
            val pendingRecord = record.copy(payment = PaymentStatus.PENDING)
            // PENDING is saved before the remote call, so if pay throws, the stored record stays
            // pollable by queryPayment.
            dao.put(pendingRecord)
            
            // 向服务端发起支付
            val status = service.pay(accountId, evidenceId, orderId)
            
            // 按服务端返回的支付状态更新记录
            record = record.copy(payment = status)
            dao.put(record)
            record
        }

    suspend fun queryPayment(accountId: String, evidenceId: String): EvidenceRecord =
        update {
            val record = requireRecord(accountId, evidenceId)
            // Only PENDING records are refreshed; any other status returns unchanged without
            // calling the service.
            if (record.payment != PaymentStatus.PENDING) return@update record
            val updated = record.copy(payment = service.paymentStatus(accountId, evidenceId, requireNotNull(record.orderId)))
            dao.put(updated); updated
        }

    /*
     * Finishes certificate issuance and cloud saving for paid evidence records, and fetches cloud
     * copies of certificates and screen recordings, using the DAO for local records and the service
     * for remote calls. Each public method runs its body inside update. Records are immutable, so each
     * status change is made with copy and stored with dao.put before returning or rethrowing.
     */
    /**
     * Issuance runs first and the cloud save second, so a certificate failure stops before any
     * cloud call; an already SAVED record skips the cloud step.
     */
    suspend fun finishIssuance(
        accountId: String,
        evidenceId: String
    ): EvidenceRecord = update {
        var record = requireRecord(accountId, evidenceId)
        if (record.payment != PaymentStatus.PAID) throw IllegalStateException("支付未确认成功")
        // Both service calls need the order id, so a paid record without one fails here.
        val orderId = requireNotNull(record.orderId)
        // Issue when allowed, or when no certificate file is present locally.
        if (record.issuance.canIssue || record.certificatePath?.let(::File)?.isFile != true) {
            try {
                val certificate = service.issueCertificate(accountId, evidenceId, orderId)
                record = record.copy(
                    certificate = CertificateStatus.ISSUED,
                    certificatePath = saveCertificate(accountId, evidenceId, certificate)
                )
                dao.put(record)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                dao.put(record.copy(certificate = CertificateStatus.FAILED))
                throw error
            }
        }
        if (record.cloud == CloudStatus.SAVED) return@update record
        try {
            service.saveToCloud(accountId, evidenceId, orderId)
            record = record.copy(cloud = CloudStatus.SAVED)
            dao.put(record)
            record
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            dao.put(record.copy(cloud = CloudStatus.FAILED))
            throw error
        }
    }

    /**
     * Returns null when the service has no certificate; screen records are stored through
     * storeScreenCertificate, all others through saveCertificate.
     */
    suspend fun cloudCertificate(accountId: String, evidenceId: String): File? = update {
        service.fetchCloudCertificate(accountId, evidenceId)?.let { certificate ->
            val record = dao.find(accountId, evidenceId)
            val path = if (record?.mediaType == EvidenceMediaType.SCREEN) {
                requireNotNull(storeScreenCertificate(record, certificate).certificatePath)
            } else {
                saveCertificate(accountId, evidenceId, certificate)
            }
            File(path)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun cloudScreenOriginal(
        accountId: String,
        evidenceId: String
    ): File? = update {
        val record = requireRecord(accountId, evidenceId)
        if (record.mediaType != EvidenceMediaType.SCREEN || record.cloud != CloudStatus.SAVED) {
            throw IllegalStateException("录屏尚未保存到云端")
        }
        val file = service.fetchCloudScreenOriginal(accountId, evidenceId) ?: return@update null
        // NOFOLLOW_LINKS rejects symbolic links, and the size check against record.bytes runs
        // before the cheaper-to-skip hashing.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() != record.bytes) {
            throw LocalMaterialFailure("云端录屏原件不完整")
        }
        // The file is hashed in 8192-byte chunks and the digest is turned into a hex string, which
        // is compared with the stored sha256.
        val sha256 = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().toHexString()
        }
        // Both the hash and the probed duration must match the record.
        val verified = sha256 == record.sha256 &&
            probeScreenRecording(file) == record.durationMillis
        if (!verified) throw LocalMaterialFailure("云端录屏原件校验失败")
        file
    }

    /*
     * Stores screen-recording certificates and brings local evidence records to a saved state.
     * saveLocal first resolves a timestamp, either by resuming an unsaved screen draft or through
     * ensureTimestamp. It then runs checkedFiles and marks the record saved. ensureTimestamp reuses a
     * stored timestamp file that still validates. Otherwise it fetches the service receipt, checks it
     * against the record's hash, size and request, and writes it. Every changed record is persisted
     * with dao.put.
     */
    /**
     * An empty PDF fails before anything is written; only the ISSUED copy carrying the stored path
     * is persisted and returned.
     */
    private suspend fun storeScreenCertificate(record: EvidenceRecord, pdf: ByteArray): EvidenceRecord {
        check(pdf.isNotEmpty()) { "录屏证书为空" }
        val path = saveCertificate(record.accountId, record.id, pdf)
        val issued = record.copy(
            certificate = CertificateStatus.ISSUED,
            certificatePath = path,
        )
        dao.put(issued)
        return issued
    }

    private suspend fun saveLocal(record: EvidenceRecord): EvidenceRecord {
        val timed = resolveLocalTimestamp(record)
        // The returned pair is discarded; the call matters only because a failure stops the save
        // before markSaved.
        checkedFiles(timed)
        return markSaved(timed)
    }

    private suspend fun resolveLocalTimestamp(record: EvidenceRecord): EvidenceRecord {
        if (record.mediaType == EvidenceMediaType.SCREEN && !record.saved) {
            return resumeScreenDraft(record)
        }
        return ensureTimestamp(record)
    }

    private suspend fun markSaved(record: EvidenceRecord): EvidenceRecord {
        // A record already saved with no pending review comes back unchanged and without a DAO
        // write, so repeated saves are no-ops.
        if (record.saved && !record.pendingReview) return record
        // Saving also clears the review state attached to the record.
        return record.copy(
            saved = true,
            pendingReview = false,
        ).also { dao.put(it) }
    }

    private suspend fun ensureTimestamp(record: EvidenceRecord): EvidenceRecord {
        val original = previewFile(record)
            ?: throw LocalMaterialFailure("原件丢失或无法读取")
        val photo = record.mediaType == EvidenceMediaType.PHOTO
        if (photo) {
            if (record.isEmptyPhotoReservation()) {
                throw LocalMaterialFailure("请先完成原照片的登记")
            }
            finalizePhotoDraft(record, original, false)
        }
        // A failed validation becomes null, which sends control to the receipt path instead of
        // aborting.
        val timestamped = runCatching {
            files.validatedTimestamp(record.accountId, original, record.mediaType)
        }.getOrNull()
        // For a photo, the stored file is reused only if timestampAt is already set. A photo with
        // timestampAt 0 always refetches, even when its file validates.
        if ((!photo || record.timestampAt > 0L) && record.tsaPath != null && timestamped?.absolutePath == record.tsaPath && record.tsaSha256 != null) {
            return record
        }
        val receipt = service.findTimestamp(record.accountId, record.id)
            ?: throw LocalMaterialFailure("时间戳文件暂不可用")
        // A hash or size mismatch throws IllegalStateException, so a receipt for other bytes is
        // never written.
        check(receipt.record.request.sha256 == record.sha256 && receipt.record.request.bytes == record.bytes)
        val request = if (photo) record.photoTimestampRequest() else record.timedCaptureRequest()
        check(receipt.record.request == request)
        val timed = record.copy(timestampAt = receipt.record.timestampAt)
        if (!photo) return writeReceipt(timed, original, receipt)
        // For example, a stored 1000 with receipt 1000 passes, receipt 1001 throws, and a stored 0
        // accepts any positive time.
        check(timed.timestampAt > 0L && (record.timestampAt == 0L || timed.timestampAt == record.timestampAt)) { "时间戳响应与拍摄记录不一致" }
        // The record is written only when the receipt changed timestampAt.
        if (timed != record) dao.put(timed)
        // Finalizing again uses the timed record, so the draft carries the receipt time.
        finalizePhotoDraft(timed, original, false)
        return writeReceipt(timed, original, receipt)
    }

    /*
     * Keeps evidence records in a DAO and stores their timestamp receipt (.tsa) files and PDF
     * certificates on local storage. writeReceipt writes a receipt token through the file store, then
     * saves the file's path and SHA-256 into the record. checkedFiles and verifyTimestampFile later
     * check the original and the .tsa against those saved values before handing both files back. Local
     * errors become LocalMaterialFailure with a user-facing message. update runs work on the IO
     * dispatcher under one mutex.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun writeReceipt(record: EvidenceRecord, original: File, receipt: TimestampReceipt): EvidenceRecord {
        // An empty token is rejected before any file is written, so no empty .tsa file or digest
        // is ever saved.
        if (receipt.token.isEmpty()) throw LocalMaterialFailure("时间戳凭证为空")
        val result = try {
            files.writeTimestamp(record.accountId, original, receipt.token, record.mediaType).absolutePath
        } catch (error: IOException) {
            throw LocalMaterialFailure("时间戳已取得，本机 .tsa 写入失败", error)
        } catch (error: SecurityException) {
            throw LocalMaterialFailure("时间戳已取得，请检查目录权限", error)
        }
        // The digest is taken from the token in memory, not from the written file;
        // verifyTimestampFile hashes the file later and compares it with this hex string.
        val tsaSha256 = MessageDigest.getInstance("SHA-256").digest(receipt.token).toHexString()
        val updated = record.copy(
            tsaPath = result,
            tsaSha256 = tsaSha256
        )
        // The record is saved only after the file write has succeeded, so a saved tsaPath points
        // to a file that was written.
        dao.put(updated)
        return updated
    }

    private suspend fun checkedFiles(record: EvidenceRecord): Pair<File, File> {
        val original = previewFile(record) ?: throw LocalMaterialFailure("原件丢失或无法读取")
        // Finding the file is not enough: the original must also pass a digest check and report
        // AVAILABLE.
        if (originalStatus(record, verifyDigest = true) != OriginalStatus.AVAILABLE) throw LocalMaterialFailure("原件已变化或无法验证")
        val tsa = try {
            files.validatedTimestamp(record.accountId, original, record.mediaType)
        } catch (error: Exception) {
            throw LocalMaterialFailure("时间戳文件丢失或无法读取", error)
        }
        verifyTimestampFile(record, tsa)
        return original to tsa
    }

    // The stored .tsa file must be the one linked to the record and still match its recorded digest.
    @OptIn(ExperimentalStdlibApi::class)
    private fun verifyTimestampFile(record: EvidenceRecord, tsa: File) {
        if (record.tsaPath != tsa.absolutePath) throw LocalMaterialFailure("时间戳文件关联不一致")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            tsa.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // The file is read in DEFAULT_BUFFER_SIZE chunks until read returns -1, so it is
                // never loaded whole.
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        } catch (error: IOException) {
            throw LocalMaterialFailure("时间戳文件无法读取", error)
        }
        if (record.tsaSha256 != digest.digest().toHexString()) throw LocalMaterialFailure("时间戳文件已变化")
    }

    private suspend fun requireRecord(accountId: String, id: String): EvidenceRecord {
        val record = dao.find(accountId, id) ?: throw LocalMaterialFailure("找不到证据记录")
        // The error message calls timedCaptureName, which throws for PHOTO, so a photo record
        // flagged here fails with that error instead.
        if (record.videoAbandoning) throw LocalMaterialFailure("${record.mediaType.timedCaptureName()}正在删除")
        return record
    }

    private fun RemoteEvidence.asRecord(): EvidenceRecord {
        val point = request.location
        // tsaPath and tsaSha256 are not passed, so they keep the record's defaults until
        // writeReceipt fills them in.
        return EvidenceRecord(
            request.accountId,
            request.evidenceId,
            request.capturedAt,
            timestampAt,
            request.sha256,
            request.bytes,
            point?.latitude,
            point?.longitude,
            mediaType = request.mediaType,
            durationMillis = request.durationMillis,
            screenDisplayName = request.displayName
        )
    }

    private fun EvidenceRecord.timedCaptureRequest(): TimestampRequest {
        return TimestampRequest(
            accountId = accountId,
            evidenceId = id,
            capturedAt = capturedAt,
            sha256 = sha256,
            bytes = bytes,
            location = if (latitude != null && longitude != null) GeoPoint(latitude, longitude) else null,
            mediaType = mediaType,
            durationMillis = requireNotNull(durationMillis),
            displayName = screenDisplayName
        )
    }

    private fun EvidenceMediaType.timedCaptureName(): String = when (this) {
        EvidenceMediaType.VIDEO -> "录像"
        EvidenceMediaType.AUDIO -> "录音"
        EvidenceMediaType.SCREEN -> "录屏"
        EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
    }

    private fun saveCertificate(accountId: String, id: String, bytes: ByteArray): String {
        // The round trip rejects ids that are not in canonical form, such as upper-case hex, which
        // toString would turn into lower case. Both values can then only be plain names with no
        // path separators.
        require(
            UUID.fromString(accountId).toString() == accountId &&
                UUID.fromString(id).toString() == id
        )
        val directory = File(certificates, accountId)
        check(directory.isDirectory || directory.mkdirs()) { "证书目录不可写" }
        val output = File(directory, "$id.pdf")
        // AtomicFile writes to a separate file and only replaces the target in finishWrite.
        // failWrite throws the partial output away, so an existing certificate stays intact when
        // writing fails.
        val atomic = AtomicFile(output)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
        return output.absolutePath
    }

    // Runs the block on the IO dispatcher while holding the write lock.
    private suspend fun <T> update(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { writes.withLock { block() } }
}
