/*
 * Outcomes of a WeChat verification check: one success and four distinct failures.
 */
package com.velbero.csj.capture.screen

enum class WechatVerificationResult {
    PASSED,
    NOT_INSTALLED,
    NETWORK_UNAVAILABLE,
    SIGNATURE_UNAVAILABLE,
    SIGNATURE_MISMATCH,
}
