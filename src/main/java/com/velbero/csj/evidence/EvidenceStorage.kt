/*
 * Storage location options, offering ALL alongside LOCAL and CLOUD.
 */
package com.velbero.csj.evidence

enum class EvidenceStorage {
    ALL,
    LOCAL,
    CLOUD
}
