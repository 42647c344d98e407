/*
 * Classifies an evidence record's stored original. Abandoning records and records with no path are
 * settled without touching the file. Otherwise the repository validates the file, and when
 * verifyDigest is set its size and digest are compared with the record.
 */
package com.velbero.csj.data

import java.io.File
import java.nio.file.AccessDeniedException

internal class OriginalStatusCheck(
    private val record: EvidenceRecord,
    private val repository: EvidenceRepository,
    private val verifyDigest: Boolean,
) {
    suspend fun check(): OriginalStatus = when {
        record.videoAbandoning -> OriginalStatus.UNREADABLE
        record.jpegPath == null -> OriginalStatus.MISSING
        else -> {
            val file = File(record.jpegPath)
            try {
                val verified = repository.validatedOriginal(record, file)
                // Precedence reads this as !verifyDigest || (size match && digest match). With
                // verifyDigest false, any validated file is AVAILABLE. The digest is computed only
                // when the sizes agree.
                if (!verifyDigest || verified.length() == record.bytes &&
                    repository.files.digest(record.accountId, verified, record.mediaType) == record.sha256
                ) OriginalStatus.AVAILABLE else OriginalStatus.CHANGED
            } catch (e: SecurityException) {
                OriginalStatus.UNREADABLE
            } catch (e: AccessDeniedException) {
                OriginalStatus.UNREADABLE
            } catch (e: Exception) {
                // A file that still exists but failed validation counts as unreadable.
                if (file.exists()) OriginalStatus.UNREADABLE else OriginalStatus.MISSING
            }
        }
    }
}
