/*
 * A plain enum of six cases with no fields; its ordinal order starts at SUCCESS.
 */
package com.velbero.csj.mock

/**
 * Outcomes the mock certificate issuance flow can simulate.
 */
enum class IssuanceScenario {
    SUCCESS,
    UPLOAD_ONCE,
    PAYMENT_CANCEL,
    PAYMENT_UNKNOWN,
    CERTIFICATE_ONCE,
    CLOUD_ONCE,
}
