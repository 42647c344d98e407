/*
 * Status values for screen-capture verification, from required through each failure outcome.
 */
package com.velbero.csj.capture.screen

enum class ScreenVerificationStatus {
    REQUIRED, CHECKING, PASSED, NOT_INSTALLED,
    NETWORK_UNAVAILABLE, SIGNATURE_UNAVAILABLE, SIGNATURE_MISMATCH
}
