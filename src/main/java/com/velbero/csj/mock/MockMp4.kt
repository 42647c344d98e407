/*
 * Walks an MP4 stream box by box to check that its top-level boxes exactly fill the registered
 * byte count and include valid ftyp, moov and non-empty mdat boxes. Payloads are skipped through a
 * scratch buffer, with checkActive called per box and per chunk so the caller can abort. Any
 * mismatch, truncation or trailing byte ends in LocalMaterialFailure.
 */
package com.velbero.csj.mock

import com.velbero.csj.data.LocalMaterialFailure
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

internal fun verifyMp4Structure(
    material: InputStream,
    expectedBytes: Long,
    label: String,
    checkActive: () -> Unit
) {
    val input = DataInputStream(material)
    val typeBytes = ByteArray(4)
    val scratch = ByteArray(8 * 1024)
    var remaining = expectedBytes
    var hasFtyp = false
    var hasMoov = false
    var hasMdat = false
    try {
        while (remaining > 0L) {
            checkActive()
            // Fewer than eight bytes left cannot hold a box header.
            if (remaining < 8L) invalid(label)
            var size = input.readInt().toLong() and 0xFFFFFFFFL
            input.readFully(typeBytes)
            // Size 1: a 64-bit size follows the type; size 0: the box runs to the end.
            var header = 8L
            if (size == 1L) {
                header = 16L
            } else if (size == 0L) {
                size = remaining
            }
            if (size == 1L) size = input.readLong()
            // A box must cover at least its own header and may not pass the registered end; a
            // 64-bit size of 20 with a 16-byte header leaves a payload of 4.
            if (size < header || size > remaining) invalid(label)
            var payload = size - header
            when (typeBytes.toString(Charsets.US_ASCII)) {
                "ftyp" -> hasFtyp = payload >= 8L && payload % 4L == 0L
                "moov" -> hasMoov = payload >= 8L
                "mdat" -> hasMdat = hasMdat || payload > 0L
            }
            while (payload > 0L) {
                checkActive()
                val count = minOf(payload, scratch.size.toLong()).toInt()
                input.readFully(scratch, 0, count)
                payload -= count
            }
            remaining -= size
        }
        // A byte left after the registered count means the file is longer than recorded.
        if (!hasFtyp || !hasMoov || !hasMdat || input.read() != -1) {
            invalid(label)
        }
    } catch (e: EOFException) {
        invalid(label)
    }
}

private fun invalid(label: String): Nothing =
    throw LocalMaterialFailure("$label MP4 结构或字节数与时间戳登记不一致")
