/*
 * Immutable snapshot of the SMS login screen whose derived flags decide whether a code can be
 * requested or submitted. Both actions need a valid phone, consent, readable USER and PRIVACY
 * agreements, no request in flight and no finished login. Each action then checks its own
 * cooldown.
 */
package com.velbero.csj.auth.sms

import com.velbero.csj.auth.AuthAgreement

public data class SmsLoginState(
    val phone: String = "",
    val code: String = "",
    val consent: Boolean = false,
    val isSending: Boolean = false,
    val isSubmitting: Boolean = false,
    val cooldownSeconds: Int = 0,
    val codeLifetimeSeconds: Int = 0,
    val message: String? = null,
    val requestId: String? = null,
    val agreements: List<AuthAgreement> = emptyList(),
    val agreementsLoading: Boolean = false,
    val captchaRequired: Boolean = false,
    val authenticated: Boolean = false,
    val submissionCooldownSeconds: Int = 0,
    val codeNeedsResend: Boolean = false,
) {
    public val isBusy: Boolean
        get() = isSending || isSubmitting

    /**
     * Needs at least one readable agreement of each type, so an empty list gives false.
     */
    public val agreementsReady: Boolean
        get() =
            listOf("USER", "PRIVACY").all { type ->
                agreements.any { it.type == type && it.isReadable }
            }

    /**
     * Only the send cooldown blocks this, so a new code can be requested while submission is still
     * cooling down.
     */
    public val canRequestCode: Boolean
        get() =
            validMobile(phone) &&
                consent &&
                agreementsReady &&
                !isBusy &&
                !authenticated &&
                cooldownSeconds == 0

    /**
     * Stays false while codeNeedsResend is set, until a new code is requested.
     */
    public val canSubmit: Boolean
        get() =
            validMobile(phone) &&
                validSmsCode(code) &&
                consent &&
                agreementsReady &&
                !isBusy &&
                !authenticated &&
                submissionCooldownSeconds == 0 &&
                !codeNeedsResend

    override fun toString(): String =
        "SmsLoginState(redacted, busy=$isBusy, cooldownSeconds=$cooldownSeconds)"
}
