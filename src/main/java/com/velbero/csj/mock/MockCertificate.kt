/*
 * Renders an evidence record into a one-page PDF as raw bytes, with no PDF library.
 * mockScreenCertificate takes the certificate ID and optional file name from a MockEvidenceEntry
 * and passes them to mockCertificate. mockCertificate builds the text lines and a content stream,
 * then five numbered objects. It finishes with a cross-reference table whose byte offsets are read
 * from the growing builder. pdfText escapes each line so it can sit inside a PDF string literal.
 */
package com.velbero.csj.mock

import com.velbero.csj.data.RemoteEvidence
import java.time.Instant

/** A simulation-only certificate PDF that makes no legal validity claim. */
fun mockScreenCertificate(entry: MockEvidenceEntry): ByteArray {
    val record = entry.record
    return mockCertificate(
        record = record,
        referenceId = entry.screenCertificateId(),
        referenceLabel = "Certificate ID",
        fileName = entry.screenApplication()?.fileName,
    )
}

/** Builds a minimal single-page PDF listing the evidence fields. */
fun mockCertificate(
    record: RemoteEvidence,
    referenceId: String,
    referenceLabel: String = "Order ID",
    fileName: String? = null,
): ByteArray {
    val request = record.request
    // listOfNotNull drops the file line when fileName is null, so the page shows six or seven
    // lines.
    val lines = listOfNotNull(
        "Simulation only. No legal validity.",
        "Evidence ID: ${request.evidenceId}",
        fileName?.let { "File: $it" },
        "$referenceLabel: $referenceId",
        "Captured (UTC): ${Instant.ofEpochMilli(request.capturedAt)}",
        "Timestamp (UTC): ${Instant.ofEpochMilli(record.timestampAt)}",
        "SHA-256: ${request.sha256}",
    )
    val content = buildString {
        append("BT\n/F1 22 Tf\n60 735 Td\n")
        append("(CSJ MOCK CERTIFICATE) Tj\n/F1 11 Tf\n")
        // Each line moves the cursor 25 points down; with seven lines, the last one sits 175
        // points below the title at y 735.
        lines.forEach { line ->
            append("0 -25 Td\n(${line.pdfText()}) Tj\n")
        }
        append("ET\n")
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${content.length} >>\nstream\n$content" + "endstream",
    )
    val builder = StringBuilder("%PDF-1.4\n")
    // Each offset is read before its object is appended, so it points at the "N 0 obj" header.
    val offsets = objects.mapIndexed { index, body ->
        val offset = builder.length
        builder.append((index + 1).toString()).append(" 0 obj\n").append(body).append("\nendobj\n")
        offset
    }
    val xrefOffset = builder.length
    // The count is the objects plus the required free entry 0: 5 + 1 = 6.
    builder.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { offset -> builder.append(offset.toString().padStart(10, '0')).append(" 00000 n \n") }
    builder.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\n")
        .append("startxref\n").append(xrefOffset).append("\n%%EOF\n")
    // The offsets are byte positions only because every character is ASCII.
    return builder.toString().toByteArray(Charsets.US_ASCII)
}

private fun String.pdfText(): String = buildString {
    this@pdfText.forEach { character ->
        when {
            character == '(' || character == ')' || character == '\\' -> append('\\').append(character)
            // Non-printable or non-ASCII characters become '?', so the final US_ASCII encoding
            // loses nothing.
            character.code !in 32..126 -> append('?')
            else -> append(character)
        }
    }
}
