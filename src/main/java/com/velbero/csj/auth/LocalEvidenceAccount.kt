/*
 * Maps an origin and eight-digit account number to a deterministic name-based UUID string.
 */
package com.velbero.csj.auth

import java.util.Locale
import java.util.UUID

fun localEvidenceAccountId(origin: String, accountNumber: String): String {
    require(accountNumber.matches(Regex("[1-9][0-9]{7}"))) { "Invalid account number" }
    // Trailing slashes and letter case are dropped, so origins differing only in those give one
    // id.
    val namespace = "${origin.trimEnd('/').lowercase(Locale.ROOT)}:$accountNumber"
    return UUID.nameUUIDFromBytes("csj:remote-account:v1:$namespace".encodeToByteArray()).toString()
}
