/*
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
import com.velbero.csj.data.RemoteEvidence
import com.velbero.csj.data.TimestampRequest
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest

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
