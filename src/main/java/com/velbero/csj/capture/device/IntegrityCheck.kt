/*
 * Bundles one integrity check's name with its IntegrityStatus result and a text explanation.
 */
package com.velbero.csj.capture.device

data class IntegrityCheck(
    val name: String,
    val status: IntegrityStatus,
    val explanation: String,
)
