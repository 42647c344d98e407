/*
 * Keeps a file-backed evidence ledger and runs the full evidence lifecycle against it: timestamp
 * registration, checking uploaded files against the registered request, quoting, payment,
 * certificate issuance and cloud saving. The normal order of calls is requestTimestamp, upload,
 * quote, pay or paymentStatus, issueCertificate, then saveToCloud. Screen recordings can instead
 * go confirmScreen then issueScreenCertificate, and that path then blocks all order-based calls.
 * Every ledger read and write runs inside ledgerOperation, under one lock shared by all instances
 * in the process. The two scenario properties inject failures, and the "ONCE" variants reset
 * themselves to SUCCESS after firing a single time.
 * Gives each evidence media type its Chinese material label and reads a media file's duration in
 * milliseconds through MediaMetadataRetriever, which is released whether or not reading succeeds.
 */
package com.velbero.csj.mock

import android.content.Context
import android.media.MediaMetadataRetriever
import com.velbero.csj.data.BusinessFailure
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceService
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.PaymentOrder
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.RemoteEvidence
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.TimestampReceipt
import com.velbero.csj.data.TimestampRequest
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.data.files.WavPcm
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The duration readers and the clock are injected; the screen reader falls back to the video
 * reader, and now stamps records and quote expiry.
 */
class MockEvidenceService internal constructor(
    private val ledger: MockEvidenceLedger,
    private val readVideoDurationMillis: (FileInputStream) -> Long?,
    private val readScreenDurationMillis: (FileInputStream) -> Long? = readVideoDurationMillis,
    private val now: () -> Long = System::currentTimeMillis
) : EvidenceService {
    /**
     * Stores the ledger under the app's files directory in "mock-evidence", and reads screen
     * durations with requireVideoTrack = true but video durations with false.
     */
    constructor(context: Context) : this(
        ledger = MockEvidenceLedger(context.filesDir.resolve("mock-evidence")),
        readVideoDurationMillis = { androidVideoDurationMillis(it, requireVideoTrack = false) },
        readScreenDurationMillis = { androidVideoDurationMillis(it, requireVideoTrack = true) }
    )

    /**
     * The scenarios are held in AtomicReferences so a one-shot scenario can be consumed with
     * compareAndSet: only the call that swaps it back to SUCCESS fails, and every later call
     * proceeds.
     */
    private val timestampControl = AtomicReference(TimestampScenario.SUCCESS)
    private val issuanceControl = AtomicReference(IssuanceScenario.SUCCESS)
    var timestampScenario: TimestampScenario
        get() = timestampControl.get()
        set(value) = timestampControl.set(value)
    var issuanceScenario: IssuanceScenario
        get() = issuanceControl.get()
        set(value) = issuanceControl.set(value)

    override suspend fun requestTimestamp(request: TimestampRequest): TimestampReceipt {
        // The delay happens before ledgerOperation, so it never holds the shared ledger lock.
        delay(250)
        return registerTimestamp(request)
    }

    /**
     * The call is idempotent per account and evidence id. If an entry exists with an equal
     * request, its receipt is returned again, with no validation and no scenarios applied; a
     * different request under the same id is rejected.
     */
    private suspend fun registerTimestamp(request: TimestampRequest): TimestampReceipt = ledgerOperation {
        val current = ledger.read(request.accountId, request.evidenceId)
        if (current != null) {
            if (current.record.request != request) throw BusinessFailure(
                "该证据编号已关联另一份取证材料"
            )
            return@ledgerOperation current.receipt()
        }
        if (
            request.accountId.isBlank() ||
                request.evidenceId.isBlank() ||
                request.bytes <= 0 ||
                !SHA256_FORMAT.matches(request.sha256) ||
                !hasValidDuration(request)
        ) {
            throw BusinessFailure("时间戳申请材料无效")
        }
        if (ledger.isAbandoned(request.accountId, request.evidenceId)) {
            throw BusinessFailure("该${request.mediaType.materialName()}申请已放弃")
        }
        // NETWORK_ONCE fires before anything is written, so retrying the same request registers it
        // normally.
        if (timestampControl.compareAndSet(TimestampScenario.NETWORK_ONCE, TimestampScenario.SUCCESS)) {
            throw RetryableServiceFailure("Mock 网络连接失败，请重试")
        }
        // Unlike the ONCE scenarios, BUSINESS_FAILURE is never reset and rejects every new request
        // while it is set.
        if (timestampScenario == TimestampScenario.BUSINESS_FAILURE) {
            throw BusinessFailure("Mock 时间戳申请未通过")
        }
        val record = RemoteEvidence(request, now())
        val entry = MockEvidenceEntry(record, mockTimestampToken(record))
        try {
            ledger.write(entry)
        } catch (failure: Exception) {
            // For timed media, a write that fails with an IOException or SecurityException is
            // reported as an unknown result, which points the caller to findTimestamp. A photo
            // write failure is rethrown instead, and ledgerOperation turns an IOException into
            // RetryableServiceFailure.
            if (request.mediaType != EvidenceMediaType.PHOTO &&
                (failure is IOException || failure is SecurityException)
            ) {
                throw UnknownTimestampResult(
                    "Mock ${request.mediaType.materialName()}时间戳申请结果待确认，请查询原申请"
                ).apply { initCause(failure) }
            }
            throw failure
        }
        // UNKNOWN_ONCE fires only after the entry is written, so findTimestamp, or the same
        // request sent again, still returns the stored receipt.
        if (timestampControl.compareAndSet(TimestampScenario.UNKNOWN_ONCE, TimestampScenario.SUCCESS)) {
            throw UnknownTimestampResult("Mock 时间戳响应超时，请查询原申请")
        }
        entry.receipt()
    }

    override suspend fun findTimestamp(accountId: String, evidenceId: String): TimestampReceipt? = ledgerOperation {
        ledger.read(accountId, evidenceId)?.receipt()
    }

    override suspend fun list(accountId: String): List<RemoteEvidence> = ledgerOperation {
        ledger.list(accountId)
    }

    override suspend fun listCloud(accountId: String): List<RemoteEvidence> = ledgerOperation {
        ledger.listCloud(accountId)
    }

    override suspend fun abandonVideo(accountId: String, evidenceId: String) =
        abandonDraft(accountId, evidenceId, EvidenceMediaType.VIDEO)

    override suspend fun abandonAudio(accountId: String, evidenceId: String) =
        abandonDraft(accountId, evidenceId, EvidenceMediaType.AUDIO)

    override suspend fun abandonScreen(accountId: String, evidenceId: String) =
        abandonDraft(accountId, evidenceId, EvidenceMediaType.SCREEN)

    /**
     * An evidence id with no entry can still be abandoned, which makes later timestamp requests
     * for it fail. An existing entry blocks abandonment if its media type differs, payment is
     * PENDING or PAID, a certificate was issued, or the screen was confirmed; an uploaded screen
     * is also blocked, though uploaded video and audio are not.
     */
    private suspend fun abandonDraft(
        accountId: String,
        evidenceId: String,
        mediaType: EvidenceMediaType
    ) = ledgerOperation {
        if (accountId.isBlank() || evidenceId.isBlank()) throw BusinessFailure("无效的证据编号")
        val entry = ledger.read(accountId, evidenceId)
        if (entry != null &&
            (
                entry.record.request.mediaType != mediaType ||
                    hasBeenSubmitted(entry.payment) ||
                    entry.issued ||
                    entry.screenConfirmed ||
                    (mediaType == EvidenceMediaType.SCREEN && entry.uploaded)
                )
        ) {
            throw BusinessFailure("该证据不能放弃")
        }
        // The isAbandoned check makes repeated abandon calls no-ops.
        if (!ledger.isAbandoned(accountId, evidenceId)) ledger.abandon(accountId, evidenceId)
    }

    /**
     * The businessId must match the entry's screen application, and an entry without one always
     * fails this check. Confirmation is idempotent but refused once the screen is uploaded; after
     * it is set, requirePaymentFlow rejects quote, pay and every other order-based call.
     */
    override suspend fun confirmScreen(accountId: String, evidenceId: String, businessId: String) = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId)
        if (entry.screenApplication()?.businessId != businessId) {
            throw BusinessFailure("Mock 录屏认证编号与当前证据不一致")
        }
        if (entry.screenConfirmed) return@ledgerOperation
        if (entry.uploaded) throw BusinessFailure("Mock 录屏已进入统一出证流程")
        ledger.write(entry.copy(screenConfirmed = true))
    }

    override suspend fun upload(
        accountId: String,
        evidenceId: String,
        original: File,
        timestamp: File,
        onProgress: (Int) -> Unit
    ) {
        // Only this lookup and the final write hold the ledger lock; verifying the files runs
        // outside it, so long reads do not block other ledger calls.
        val entry = ledgerOperation { requireEntry(accountId, evidenceId) }
        onProgress(0)
        // Screen uploads reach 0, 40, 75 and 100 through the same progress points, with the extra
        // step of copying the file into ledger storage.
        if (entry.record.request.mediaType == EvidenceMediaType.SCREEN) {
            uploadScreenOriginal(entry, original, timestamp, onProgress)
            onProgress(100)
            return
        }
        verifyOriginal(original, entry.record.request)
        onProgress(40)
        delay(100)
        verifyTimestamp(timestamp, entry.token)
        onProgress(75)
        delay(100)
        // The entry is read again under the lock because it may have changed while the files were
        // verified.
        ledgerOperation {
            val current = requireEntry(accountId, evidenceId)
            // Only the first successful upload can consume UPLOAD_ONCE; once uploaded is set,
            // repeat uploads still verify both files but write nothing.
            if (!current.uploaded) {
                failUploadOnce()
                ledger.write(current.copy(uploaded = true))
            }
        }
        onProgress(100)
    }

    /**
     * The failure is thrown before the caller writes anything, so nothing is persisted and a retry
     * succeeds.
     */
    internal fun failUploadOnce() {
        if (issuanceControl.compareAndSet(IssuanceScenario.UPLOAD_ONCE, IssuanceScenario.SUCCESS)) {
            throw RetryableServiceFailure("Mock 上传中断，请重试")
        }
    }

    override suspend fun quote(accountId: String, evidenceId: String): PaymentOrder = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId)
        requirePaymentFlow(entry)
        if (!entry.uploaded) throw BusinessFailure("材料核验完成后才能报价")
        val current = now()
        val existing = entry.order
        // An existing order is reused while it is unexpired or once payment is PENDING or PAID.
        // Otherwise a new expiry is issued under the same id, and the amount is recalculated.
        if (existing != null && (existing.expiresAt > current || hasBeenSubmitted(entry.payment))) return@ledgerOperation existing
        // The first order id is derived from the SHA-256 hex of the timestamp token, cut to 32
        // characters, so it is the same each time for a given entry.
        val orderId = existing?.id ?: "MOCK-${sha256(entry.token).take(32)}"
        val result = PaymentOrder(orderId, amountCents(entry.record.request), current + QUOTE_DURATION_MILLIS)
        ledger.write(entry.copy(order = result))
        result
    }

    override suspend fun pay(accountId: String, evidenceId: String, orderId: String): PaymentStatus = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId, orderId)
        // Repeated pay calls after PENDING or PAID return the stored status; a CANCELLED payment
        // can be paid again while the quote is valid.
        if (hasBeenSubmitted(entry.payment)) return@ledgerOperation entry.payment
        // requireEntry has already matched orderId against entry.order, so the order is non-null
        // here; expiry uses <=, so a quote is already expired at its exact expiresAt.
        if (requireNotNull(entry.order).expiresAt <= now()) throw BusinessFailure("Mock 报价已过期，请重新获取报价")
        val result = when (issuanceScenario) {
            IssuanceScenario.PAYMENT_CANCEL -> PaymentStatus.CANCELLED
            IssuanceScenario.PAYMENT_UNKNOWN -> PaymentStatus.PENDING
            else -> PaymentStatus.PAID
        }
        ledger.write(entry.copy(payment = result))
        result
    }

    override suspend fun paymentStatus(accountId: String, evidenceId: String, orderId: String): PaymentStatus =
        ledgerOperation {
            val entry = requireEntry(accountId, evidenceId, orderId)
            // A PENDING payment resolves to PAID on the first status query; any other status is
            // returned unchanged.
            if (entry.payment != PaymentStatus.PENDING) return@ledgerOperation entry.payment
            ledger.write(entry.copy(payment = PaymentStatus.PAID))
            PaymentStatus.PAID
        }

    override suspend fun issueCertificate(accountId: String, evidenceId: String, orderId: String): ByteArray = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId, orderId)
        if (entry.payment != PaymentStatus.PAID) throw BusinessFailure("支付成功后才能签发证书")
        issueCertificate(entry) { mockCertificate(entry.record, orderId) }
    }

    override suspend fun issueScreenCertificate(accountId: String, evidenceId: String): ByteArray = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId)
        if (!entry.screenConfirmed) throw BusinessFailure("录屏认证确认后才能签发证书")
        issueCertificate(entry) { mockScreenCertificate(entry) }
    }

    /**
     * CERTIFICATE_ONCE is consumed only before the first issuance, so a re-download never fails.
     * The certificate is generated before issued is written, so an exception in generate leaves
     * the entry unissued.
     */
    private fun issueCertificate(
        entry: MockEvidenceEntry,
        generate: () -> ByteArray
    ): ByteArray {
        if (!entry.issued && issuanceControl.compareAndSet(IssuanceScenario.CERTIFICATE_ONCE, IssuanceScenario.SUCCESS)) {
            throw RetryableServiceFailure("Mock 证书签发失败，请重试")
        }
        val certificate = generate()
        if (!entry.issued) ledger.write(entry.copy(issued = true))
        return certificate
    }

    override suspend fun saveToCloud(accountId: String, evidenceId: String, orderId: String) = ledgerOperation {
        val entry = requireEntry(accountId, evidenceId, orderId)
        if (!entry.issued) throw BusinessFailure("证书签发后才能保存到云端")
        if (entry.cloudSaved) return@ledgerOperation
        // A screen entry cannot be saved until its original has been published by
        // uploadScreenOriginal.
        if (
            entry.record.request.mediaType == EvidenceMediaType.SCREEN &&
            ledger.screenOriginal(entry) == null
        ) {
            throw RetryableServiceFailure("Mock 录屏材料暂不可用，请重试")
        }
        if (issuanceControl.compareAndSet(IssuanceScenario.CLOUD_ONCE, IssuanceScenario.SUCCESS)) {
            throw RetryableServiceFailure("Mock 云端保存失败，请重试")
        }
        ledger.write(entry.copy(cloudSaved = true))
    }

    override suspend fun fetchCloudCertificate(accountId: String, evidenceId: String): ByteArray? = ledgerOperation {
        val entry = ledger.read(accountId, evidenceId) ?: return@ledgerOperation null
        if (!entry.issued) return@ledgerOperation null
        // Screen-confirmed entries return their certificate as soon as issued; order-based entries
        // need cloudSaved as well. cloudSaved is only set through saveToCloud, which requires a
        // matching order, so the requireNotNull holds.
        if (entry.screenConfirmed) return@ledgerOperation mockScreenCertificate(entry)
        if (!entry.cloudSaved) return@ledgerOperation null
        mockCertificate(entry.record, requireNotNull(entry.order).id)
    }

    override suspend fun fetchCloudScreenOriginal(accountId: String, evidenceId: String): File? = ledgerOperation {
        val entry = ledger.read(accountId, evidenceId) ?: return@ledgerOperation null
        // A screen original is exposed only after confirmation or a cloud save, and null is
        // returned if the ledger has no published copy.
        if (
            entry.record.request.mediaType != EvidenceMediaType.SCREEN ||
            (!entry.screenConfirmed && !entry.cloudSaved)
        ) return@ledgerOperation null
        ledger.screenOriginal(entry)
    }

    /**
     * Passing an orderId adds the checks for the order-based path: the entry must not be
     * screen-confirmed, and its order id must match. An entry without an order never matches.
     */
    private fun requireEntry(accountId: String, evidenceId: String, orderId: String? = null): MockEvidenceEntry {
        val entry = ledger.read(accountId, evidenceId)
            ?: throw BusinessFailure("未找到该账号下的 Mock 证据")
        if (orderId != null) {
            requirePaymentFlow(entry)
            if (entry.order?.id != orderId) throw BusinessFailure("Mock 订单与当前证据不一致")
        }
        return entry
    }

    private fun requirePaymentFlow(entry: MockEvidenceEntry) {
        if (entry.screenConfirmed) throw BusinessFailure("Mock 录屏已使用旧流程认证")
    }

    /**
     * The operation is a plain function, so it cannot suspend while holding the monitor. Ledger IO
     * and security errors become RetryableServiceFailure, and all other exceptions pass through
     * unchanged.
     */
    internal suspend fun <T> ledgerOperation(operation: () -> T): T = withContext(Dispatchers.IO) {
        synchronized(ledgerLock) {
            try {
                operation()
            } catch (_: IOException) {
                throw RetryableServiceFailure("暂时无法读写 Mock 证据记录，请重试")
            } catch (_: SecurityException) {
                throw RetryableServiceFailure("暂时无法访问 Mock 证据记录，请重试")
            }
        }
    }

    private suspend fun uploadScreenOriginal(
        entry: MockEvidenceEntry,
        original: File,
        timestamp: File,
        onProgress: (Int) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        // The original is copied into a staging file, and that copy is what gets verified and
        // published, so the stored file is exactly the one that was checked.
        val request = entry.record.request
        val staged = try {
            ledger.stageScreenOriginal(request.accountId)
        } catch (_: IOException) {
            throw RetryableServiceFailure("无法创建 Mock 录屏上传副本，请重试")
        } catch (_: SecurityException) {
            throw RetryableServiceFailure("无法访问 Mock 录屏上传目录，请重试")
        }
        try {
            staged.outputStream().use { copied ->
                readMaterial(original) { source ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        // Cancellation is checked once per chunk, so a cancelled coroutine stops
                        // copying within one buffer.
                        ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The copy stops as soon as it exceeds the registered size, so an
                        // oversized file is never copied in full; a file that is too short is
                        // caught later by verifyOriginal.
                        if (total > request.bytes) throw LocalMaterialFailure("录屏字节数与时间戳登记不一致")
                        copied.write(buffer, 0, read)
                    }
                }
                // The data is flushed to disk before the copy is reopened for verification and
                // possibly published.
                copied.fd.sync()
            }
            verifyOriginal(staged, request)
            onProgress(40)
            verifyTimestamp(timestamp, entry.token)
            onProgress(75)
            ledgerOperation {
                val current = requireEntry(request.accountId, request.evidenceId)
                // Only the first upload publishes an original and can consume UPLOAD_ONCE; later
                // uploads just verify and discard their staged copy.
                if (ledger.screenOriginal(current) == null) {
                    failUploadOnce()
                    ledger.publishScreenOriginal(current, staged)
                }
            }
            staged.delete()
        } catch (_: IOException) {
            staged.delete()
            throw RetryableServiceFailure("暂时无法保存 Mock 录屏，请重试")
        } catch (_: SecurityException) {
            staged.delete()
            throw RetryableServiceFailure("暂时无法访问 Mock 录屏，请重试")
        } catch (failure: Throwable) {
            staged.delete()
            throw failure
        }
    }

    internal suspend fun verifyOriginal(file: File, request: TimestampRequest) = withContext(Dispatchers.IO) {
        // The digest is fed by the DigestInputStream wrapper as each format check reads, so it
        // covers only the bytes read through inspected.
        val digest = MessageDigest.getInstance("SHA-256")
        val label = request.mediaType.materialName()
        readMaterial(file) { source ->
            val inspected = DigestInputStream(source.buffered(), digest)
            val isScreen = request.mediaType == EvidenceMediaType.SCREEN
            if (request.mediaType == EvidenceMediaType.VIDEO || isScreen) {
                verifyMp4Structure(inspected, request.bytes, label) {
                    ensureActive()
                }
                // The duration reader gets the raw FileInputStream, so its shared channel is
                // rewound to the start after the structure check.
                source.channel.position(0L)
                val durationMillis = try {
                    if (isScreen) readScreenDurationMillis(source) else readVideoDurationMillis(source)
                } catch (failure: RuntimeException) {
                    throw LocalMaterialFailure("无法读取${label}时长", failure)
                }
                // The duration must be positive and match the registered value exactly to the
                // millisecond.
                if (durationMillis == null ||
                    durationMillis <= 0L ||
                    durationMillis != request.durationMillis) {
                    throw LocalMaterialFailure("${label}实际时长与时间戳登记不一致")
                }
                // Returning here skips the byte-count loop, which is used only for audio and
                // photos.
                return@readMaterial
            }
            // For audio, the count starts at 44 for the header that WavPcm.readDurationMillis has
            // already read from inspected. A 1044-byte WAV then counts 44 + 1000 = 1044, which
            // must equal request.bytes; photos start from 0.
            val bytes = if (request.mediaType == EvidenceMediaType.AUDIO) {
                val duration = WavPcm.readDurationMillis(inspected, request.bytes)
                if (duration != request.durationMillis) throw LocalMaterialFailure("录音实际时长与时间戳登记不一致")
                WavPcm.HEADER_BYTES.toLong()
            } else {
                0L
            }
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = bytes
            while (true) {
                ensureActive()
                val read = inspected.read(buffer)
                if (read < 0) break
                total += read.toLong()
                // The read stops as soon as the count goes past the registered size; the check
                // after the loop catches files that are too short.
                if (total > request.bytes) throw LocalMaterialFailure("${label}字节数与时间戳登记不一致")
            }
            if (total != request.bytes) throw LocalMaterialFailure("${label}字节数与时间戳登记不一致")
        }
        // The comparison ignores case because SHA256_FORMAT accepts either case.
        if (!digest.digest().hex().equals(request.sha256, ignoreCase = true)) {
            throw LocalMaterialFailure("${label}摘要与时间戳登记不一致")
        }
    }

    private fun hasValidDuration(request: TimestampRequest): Boolean = when (request.mediaType) {
        // A photo must carry no duration, and timed media need a positive one. For a screen, a
        // null screenRequestQuantity makes requireNotNull throw IllegalArgumentException, which
        // ledgerOperation passes through.
        EvidenceMediaType.PHOTO -> request.durationMillis == null
        EvidenceMediaType.VIDEO, EvidenceMediaType.AUDIO ->
            (request.durationMillis ?: 0L) > 0L
        EvidenceMediaType.SCREEN ->
            (request.durationMillis ?: 0L) > 0L && requireNotNull(request.screenRequestQuantity) <= Int.MAX_VALUE
    }

    private fun amountCents(request: TimestampRequest): Long =
        when (request.mediaType) {
            EvidenceMediaType.PHOTO -> PHOTO_PRICE_CENTS
            // Video and screen cost 3000 for the first ten-minute block and 2000 for each further
            // block that is started. 600000 ms gives 599999 / 600000 = 0 extra, which is 3000;
            // 600001 ms gives 1 extra, which is 5000.
            EvidenceMediaType.VIDEO, EvidenceMediaType.SCREEN -> {
                val durationMillis = requireNotNull(request.durationMillis)
                (((durationMillis - 1L) / TIMED_BLOCK_MILLIS) * VIDEO_EXTRA_BLOCK_CENTS) +
                    VIDEO_FIRST_BLOCK_CENTS
            }
            // Audio charges 2000 for each ten-minute block that is started: 600000 ms is 1 block
            // (2000), and 600001 ms is 2 blocks (4000).
            EvidenceMediaType.AUDIO -> (
                (requireNotNull(request.durationMillis) - 1L) / TIMED_BLOCK_MILLIS + 1L
                ) * AUDIO_BLOCK_CENTS
        }

    /**
     * Only PENDING and PAID count as submitted; any other status still allows re-quoting, paying
     * again and abandoning.
     */
    private fun hasBeenSubmitted(status: PaymentStatus): Boolean =
        status == PaymentStatus.PENDING || status == PaymentStatus.PAID

    internal suspend fun verifyTimestamp(file: File, token: ByteArray) = withContext(Dispatchers.IO) {
        readMaterial(file) { source ->
            val buffered = source.buffered()
            // Each byte is compared as an unsigned value, and a short file reads -1, which never
            // matches.
            token.forEach { expected ->
                if (buffered.read() != (expected.toInt() and 0xFF)) {
                    throw LocalMaterialFailure("时间戳凭证与当前证据不一致")
                }
            }
            // The file must end exactly after the token, so trailing bytes are rejected.
            if (buffered.read() != -1) throw LocalMaterialFailure("时间戳凭证与当前证据不一致")
        }
    }

    /**
     * File errors become LocalMaterialFailure, which ledgerOperation does not remap, so problems
     * with local files are reported as material failures, not as retryable ledger errors.
     */
    internal fun readMaterial(file: File, operation: (FileInputStream) -> Unit) {
        try {
            file.inputStream().use(operation)
        } catch (failure: IOException) {
            throw LocalMaterialFailure("无法读取取证材料：${file.name}", failure)
        } catch (failure: SecurityException) {
            throw LocalMaterialFailure("无法读取取证材料：${file.name}", failure)
        }
    }

    companion object {
        private const val PHOTO_PRICE_CENTS = 990L
        private const val VIDEO_FIRST_BLOCK_CENTS = 3000L
        private const val VIDEO_EXTRA_BLOCK_CENTS = 2000L
        private const val AUDIO_BLOCK_CENTS = 2000L
        private const val TIMED_BLOCK_MILLIS = 600_000L
        /**
         * Quotes stay valid for 15 minutes, which is 900000 ms.
         */
        private const val QUOTE_DURATION_MILLIS = 15 * 60_000L

        /**
         * The lock lives in the companion, so every instance in the process serializes on the same
         * monitor, even with different ledgers.
         */
        private val ledgerLock = Any()
        /**
         * Accepts exactly 64 hex digits in either case, with no prefix or separators.
         */
        private val SHA256_FORMAT = Regex("[0-9a-fA-F]{64}")
    }
}

internal fun EvidenceMediaType.materialName(): String = when (this) {
    EvidenceMediaType.PHOTO -> "照片"
    EvidenceMediaType.VIDEO -> "录像"
    EvidenceMediaType.AUDIO -> "录音"
    EvidenceMediaType.SCREEN -> "录屏"
}

internal fun androidVideoDurationMillis(
    source: FileInputStream,
    requireVideoTrack: Boolean
): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(source.fd)
        // When a video track is required, a file without one yields null; a missing or non-numeric
        // duration also yields null.
        if (
            requireVideoTrack &&
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes"
        ) {
            null
        } else {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    } finally {
        retriever.release()
    }
}
