/*
 * Suspends while the repository resolves the File used to preview the given record.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository

import java.io.File

suspend fun previewPhotoFile(
    repository: EvidenceRepository,
    record: EvidenceRecord
): File? = repository.previewFile(record)
