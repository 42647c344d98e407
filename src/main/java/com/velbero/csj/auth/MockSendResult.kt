/*
 * Outcomes of a code request: sent, or one rejection reason.
 */
package com.velbero.csj.auth

enum class MockSendResult {
    SENT,
    INVALID_PHONE,
    CONSENT_REQUIRED,
    COOLDOWN,
}
