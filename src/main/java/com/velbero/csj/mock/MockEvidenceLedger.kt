/*
 * Stores mock evidence entries as versioned binary files, one per hashed evidence id inside a
 * directory per hashed account id, and decodes them for single reads and filtered listings. All
 * writers go through the private write, which puts the version first, and readStored parses the
 * same field order. An entry can be overwritten by an abandoned marker, which read and the
 * listings treat as absent. A screen original is staged in the account directory and moved beside
 * its entry before the entry is rewritten as uploaded.
 * Serialises mock evidence records into a fixed binary layout, hashes that layout into a text
 * timestamp token, and reads the same layout back. writeRecord and readRecord must stay
 * field-for-field in step, because the stream carries no field names or lengths beyond the UTF
 * strings' own prefixes. The includeMedia flag switches on a media-type and duration tail, and it
 * must match on both sides. writeAtomic persists bytes through AtomicFile and rejects the write if
 * a read-back differs.
 */
package com.velbero.csj.mock

import android.util.AtomicFile
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.PaymentOrder
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.RemoteEvidence
import com.velbero.csj.data.TimestampRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * File-backed store of mock evidence entries: one file per evidence id,
 * grouped in a directory named after the hashed account id.
 */
internal class MockEvidenceLedger(
    private val root: File,
    private val readBytes: (File) -> ByteArray = { file -> AtomicFile(file).readFully() },
    private val writeBytes: (File, ByteArray) -> Unit = ::writeAtomic,
) {
    // Missing or abandoned entries give null; a stored account or evidence id that differs from
    // the requested ones raises an IOException instead.
    fun read(accountId: String, evidenceId: String): MockEvidenceEntry? =
        (readStored(entryFile(accountId, evidenceId)) as? StoredEvidence.Active)?.entry?.also {
            val request = it.record.request
            if (request.accountId != accountId || request.evidenceId != evidenceId) {
                throw IOException("Mock 证据记录与请求不一致")
            }
        }

    fun isAbandoned(accountId: String, evidenceId: String): Boolean =
        readStored(entryFile(accountId, evidenceId)) == StoredEvidence.Abandoned

    // Replaces the whole entry with the version and a true flag, dropping record, token and
    // payment data.
    fun abandon(accountId: String, evidenceId: String) = write(accountId, evidenceId) { output ->
        output.writeBoolean(true)
    }

    /**
     * Lists all non-screen records; screen records appear only once they are
     * confirmed or saved to the cloud, flagged as uploaded when their original exists.
     */
    fun list(accountId: String): List<RemoteEvidence> = listRecords(accountId) { entry ->
        val record = entry.record
        // Non-screen evidence is listed unchanged whatever its issued or cloud state.
        if (record.request.mediaType != EvidenceMediaType.SCREEN) {
            record
        } else if (entry.screenConfirmed || entry.cloudSaved) {
            // Uploaded is recomputed from the file system, so a confirmed screen record whose
            // original is gone lists as not uploaded.
            record.copy(screenCloudAvailable = screenOriginal(entry) != null)
        } else {
            null
        }
    }

    /** Returns issued records saved to the cloud; screen records also need a stored original. */
    fun listCloud(accountId: String): List<RemoteEvidence> = listRecords(accountId) { entry ->
        val record = entry.record
        // Unissued entries are never listed, even when cloudSaved is set.
        if (!entry.issued) {
            null
        } else if (record.request.mediaType == EvidenceMediaType.SCREEN) {
            if ((entry.cloudSaved || entry.screenConfirmed) && screenOriginal(entry) != null) {
                record.copy(screenCloudAvailable = true)
            } else {
                null
            }
        } else if (entry.cloudSaved) {
            record
        } else {
            null
        }
    }

    // Decodes every active entry of the account and lets toRecord map it or drop it by returning
    // null.
    private fun listRecords(
        accountId: String,
        toRecord: (MockEvidenceEntry) -> RemoteEvidence?,
    ): List<RemoteEvidence> {
        val directory = accountDirectory(accountId)
        // An account that never wrote anything has no directory, which is an empty list rather
        // than an error.
        if (!directory.exists()) return emptyList()
        // Stripping .bak and deduplicating lets an entry that exists only as its backup be read
        // once; entries with a foreign account id are skipped, and results sort newest timestamp
        // first, ties by evidence id.
        return (directory.list() ?: throw IOException("无法读取 Mock 证据记录"))
            .asSequence()
            .map { name -> name.removeSuffix(".bak") }
            .filter { it.endsWith(EXTENSION) }
            .distinct()
            .mapNotNull { name ->
                (readStored(directory.resolve(name)) as? StoredEvidence.Active)?.entry
            }
            .filter { it.record.request.accountId == accountId }
            .mapNotNull(toRecord)
            .sortedWith(compareByDescending<RemoteEvidence> { it.timestampAt }.thenBy { it.request.evidenceId })
            .toList()
    }

    /** Creates a temporary file in the account directory to receive a screen original. */
    fun stageScreenOriginal(accountId: String): File =
        File.createTempFile(".screen-", ".upload", accountDirectory(accountId))

    /** Moves a staged screen original into place and marks the entry as uploaded. */
    fun publishScreenOriginal(entry: MockEvidenceEntry, staged: File) {
        // The staged file lives in the target's directory, so the atomic move never crosses file
        // systems and readers see either the old or the complete new original.
        Files.move(
            staged.toPath(),
            screenOriginalFile(entry).toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
        // The flag is written only after the move; if this write fails, screenOriginal still
        // returns null because uploaded stays false.
        write(entry.copy(uploaded = true))
    }

    // Needs both the uploaded flag and an existing regular file; either alone gives null.
    fun screenOriginal(entry: MockEvidenceEntry): File? = if (entry.uploaded) {
        screenOriginalFile(entry).takeIf(File::isFile)
    } else {
        null
    }

    // Entries without a screen application fail requireNotNull with IllegalArgumentException.
    private fun screenOriginalFile(entry: MockEvidenceEntry): File {
        val request = entry.record.request
        return entryFile(request.accountId, request.evidenceId)
            .resolveSibling(requireNotNull(entry.screenApplication()?.fileName))
    }

    fun write(entry: MockEvidenceEntry) = write(
        entry.record.request.accountId,
        entry.record.request.evidenceId,
    ) { output ->
        output.writeBoolean(false)
        // Field order must mirror readStored exactly; optional values are preceded by a presence
        // flag, so a missing order writes only false.
        writeRecord(output, entry.record, includeMedia = true)
        output.writeInt(entry.token.size)
        output.write(entry.token)
        output.writeBoolean(entry.uploaded)
        output.writeBoolean(entry.order != null)
        entry.order?.let { order ->
            output.writeUTF(order.id)
            output.writeLong(order.amountCents)
            output.writeLong(order.expiresAt)
        }
        output.writeUTF(entry.payment.name)
        output.writeBoolean(entry.issued)
        output.writeBoolean(entry.cloudSaved)
        output.writeBoolean(entry.record.request.displayName != null)
        entry.record.request.displayName?.let { output.writeUTF(it) }
        output.writeBoolean(entry.screenConfirmed)
    }

    // The body's leading boolean is the abandoned flag that readStored checks from version 2 on.
    private fun write(accountId: String, evidenceId: String, body: (DataOutputStream) -> Unit) {
        val file = entryFile(accountId, evidenceId)
        val directory = requireNotNull(file.parentFile)
        // mkdirs returning false is an error only when the directory still does not exist.
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("无法创建 Mock 证据目录")
        writeBytes(file, encode { output ->
            output.writeInt(VERSION)
            body(output)
        })
    }

    private fun entryFile(accountId: String, evidenceId: String): File =
        accountDirectory(accountId).resolve(sha256(evidenceId.encodeToByteArray()) + EXTENSION)

    private fun accountDirectory(accountId: String): File =
        root.resolve(sha256(accountId.encodeToByteArray()))

    // Returns null only when neither the file nor its .bak sibling exists.
    private fun readStored(file: File): StoredEvidence? {
        val bytes = try {
            readBytes(file)
        } catch (failure: FileNotFoundException) {
            // A FileNotFoundException while either file exists means it could not be opened, not
            // that the entry is absent.
            if (file.exists() || file.resolveSibling(file.name + ".bak").exists()) {
                throw failure
            }
            return null
        }
        return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val version = input.readInt()
            // A version 1 file, for example, has no abandoned flag, reads its record without the
            // media tail, and gets a null display name and false screenConfirmed.
            if (version !in LEGACY_VERSION..VERSION) {
                throw IOException("不支持的 Mock 证据记录版本")
            }
            if (version >= MEDIA_VERSION && input.readBoolean()) {
                return@use StoredEvidence.Abandoned
            }
            val record = readRecord(input, includeMedia = version >= MEDIA_VERSION)
            val tokenLength = input.readInt()
            // A length outside 1 to 1024 counts as corruption before any buffer is allocated.
            if (tokenLength !in 1..1024) throw IOException("无效的 Mock 时间戳凭证长度")
            val token = ByteArray(tokenLength).also(input::readFully)
            val uploaded = input.readBoolean()
            val order = if (input.readBoolean()) {
                PaymentOrder(input.readUTF(), input.readLong(), input.readLong())
            } else {
                null
            }
            // Status is stored by enum name, so renaming a PaymentStatus constant makes existing
            // files unreadable.
            val payment = input.readUTF().let { name ->
                PaymentStatus.entries.firstOrNull { it.name == name }
                    ?: throw IOException("无效的 Mock 支付状态")
            }
            val issued = input.readBoolean()
            val cloudSaved = input.readBoolean()
            val displayName = if (version >= VERSION && input.readBoolean()) input.readUTF() else null
            val screenConfirmed = version >= VERSION && input.readBoolean()
            // The decoded display name replaces the record's own, so files before version 3 always
            // come back with null.
            StoredEvidence.Active(
                MockEvidenceEntry(
                    record.copy(request = record.request.copy(displayName = displayName)),
                    token,
                    uploaded,
                    order,
                    payment,
                    issued,
                    cloudSaved,
                    screenConfirmed,
                ),
            )
        }
    }

    // Writes always use VERSION, so raising it needs a matching branch in readStored.
    companion object {
        private const val EXTENSION = ".entry"
        private const val LEGACY_VERSION = 1
        /** v2 adds the abandoned flag in front of each entry. */
        private const val MEDIA_VERSION = 2
        /** v3 adds the display name and the screen confirmation flag. */
        private const val VERSION = 3
    }
}

internal fun mockTimestampToken(record: RemoteEvidence): ByteArray {
    val includeMedia = record.request.mediaType != EvidenceMediaType.PHOTO
    val includeScreenSession = record.request.mediaType == EvidenceMediaType.SCREEN
    // PHOTO gives version 1 with no media tail, VIDEO and AUDIO give 2, and SCREEN gives 3 with
    // the display name appended, so the token version tells which layout was hashed.
    val version = if (includeScreenSession) 3 else if (includeMedia) 2 else 1
    val digest = sha256(
        encode { output ->
            writeRecord(output, record, includeMedia)
            if (includeScreenSession) {
                // A null display name is hashed as an empty UTF string, so null and "" produce the
                // same token.
                output.writeUTF(record.request.displayName.orEmpty())
            }
        }
    )
    return "CSJ MOCK TIMESTAMP v$version\nSHA-256 $digest\n".encodeToByteArray()
}

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .hex()

/**
 * Each byte is masked to 0..255 before formatting, so a byte of -1 becomes "ff" rather than a
 * sign-extended value; the output is always twice the input length.
 */
internal fun ByteArray.hex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xFF)
}

/**
 * Closing the DataOutputStream through use flushes it before the byte array is taken.
 */
private fun encode(block: (DataOutputStream) -> Unit): ByteArray =
    ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use(block)
    }.toByteArray()

private fun writeRecord(
    output: DataOutputStream,
    record: RemoteEvidence,
    includeMedia: Boolean
) {
    val request = record.request
    output.writeUTF(request.accountId)
    output.writeUTF(request.evidenceId)
    output.writeLong(request.capturedAt)
    output.writeUTF(request.sha256)
    output.writeLong(request.bytes)
    // A presence flag comes before the optional coordinates so readRecord knows whether two
    // doubles follow.
    output.writeBoolean(request.location != null)
    request.location?.let { location ->
        output.writeDouble(location.latitude)
        output.writeDouble(location.longitude)
    }
    output.writeLong(record.timestampAt)
    if (includeMedia) {
        output.writeUTF(request.mediaType.name)
        // A null duration is written as 0, which readRecord accepts only for PHOTO.
        output.writeLong(request.durationMillis ?: 0L)
    }
}

internal fun readRecord(
    input: DataInputStream,
    includeMedia: Boolean
): RemoteEvidence {
    var request = TimestampRequest(
        accountId = input.readUTF(),
        evidenceId = input.readUTF(),
        capturedAt = input.readLong(),
        sha256 = input.readUTF(),
        bytes = input.readLong(),
        location = if (input.readBoolean()) {
            GeoPoint(input.readDouble(), input.readDouble())
        } else {
            null
        }
    )
    val timestampAt = input.readLong()
    // Without the media tail, the request keeps whatever media type and duration the
    // TimestampRequest constructor defaults to.
    if (!includeMedia) {
        return RemoteEvidence(request, timestampAt)
    }

    val mediaTypeName = input.readUTF()
    val mediaType = EvidenceMediaType.entries
        .firstOrNull { it.name == mediaTypeName }
        ?: throw IOException("无效的 Mock 证据类型")
    val durationMillis = input.readLong()
    // PHOTO must carry a zero duration and leaves the request unchanged; the timed types need a
    // positive duration. For example, AUDIO with 0 throws, AUDIO with 1500 is copied into the
    // request.
    when (mediaType) {
        EvidenceMediaType.PHOTO -> if (durationMillis != 0L) {
            throw IOException("无效的 Mock 照片时长")
        }
        EvidenceMediaType.VIDEO, EvidenceMediaType.AUDIO, EvidenceMediaType.SCREEN -> {
            if (durationMillis <= 0L) throw IOException("无效的 Mock 取证时长")
            request = request.copy(
                mediaType = mediaType,
                durationMillis = durationMillis
            )
        }
    }
    return RemoteEvidence(request, timestampAt)
}

internal fun writeAtomic(file: File, bytes: ByteArray) {
    val atomicFile = AtomicFile(file)
    val output = atomicFile.startWrite()
    try {
        output.write(bytes)
        // Syncing the descriptor before finishWrite pushes the bytes to storage before the
        // temporary file replaces the target.
        output.fd.sync()
        atomicFile.finishWrite(output)
    } catch (error: Exception) {
        atomicFile.failWrite(output)
        throw error
    }
    // The stored file is read back and compared byte for byte, so a rename that succeeded but left
    // different content still fails.
    if (!atomicFile.readFully().contentEquals(bytes)) {
        throw IOException("无法保存 Mock 证据记录")
    }
}
