/*
 * Gives the validated original for preview, or null when abandoning, pathless, or failing
 * validation.
 */
package com.velbero.csj.data

import java.io.File

internal class PreviewFileLookup(
    private val record: EvidenceRecord,
    private val repository: EvidenceRepository,
) {
    suspend fun lookup(): File? = if (record.videoAbandoning) null else {
        runCatching { record.jpegPath?.let { repository.validatedOriginal(record, File(it)) } }.getOrNull()
    }
}
