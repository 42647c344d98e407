/*
 * Simulates SMS-code login for reserved test phone numbers, using one shared challenge, a send
 * cooldown and an attempt limit. requestCode normalizes the phone, checks consent and cooldown,
 * then stores a challenge valid for five minutes. verify applies the same checks, requires that
 * challenge to be for the same phone, and hands the phone to the registry when the fixed code
 * matches. Time comes from the injected nowMillis, and state lives in plain fields.
 */
package com.velbero.csj.auth

private const val CHALLENGE_LIFETIME_MILLIS = 5 * 60 * 1_000L
private const val COOLDOWN_MILLIS = 60 * 1_000L
private const val MAX_INCORRECT_CODES = 5
const val MOCK_CODE = "246810"
/**
 * Eleven digits: "1000000" followed by any four digits.
 */
private val testPhonePattern = Regex("1000000[0-9]{4}")

fun isMockPhone(phone: String): Boolean = testPhonePattern.matches(phone)

class MockAuth(
    private val registry: MockAccountRegistry,
    private val nowMillis: () -> Long
) {
    private var challenge: Challenge? = null
    private var nextSendAtMillis = 0L

    // Rounds up, so 1500 ms remaining gives (1500 + 999) / 1000 = 2 seconds.
    fun cooldownSeconds(): Int =
        ((nextSendAtMillis - nowMillis()).coerceAtLeast(0L) + 999L)
            .div(1_000L)
            .toInt()

    fun requestCode(phone: String, consent: Boolean): MockSendResult {
        val normalized = phone.filterNot(Char::isWhitespace)
        if (!isMockPhone(normalized)) return MockSendResult.INVALID_PHONE
        if (!consent) return MockSendResult.CONSENT_REQUIRED
        val now = nowMillis()
        if (now < nextSendAtMillis) return MockSendResult.COOLDOWN
        nextSendAtMillis = now + COOLDOWN_MILLIS
        // Each send replaces any earlier challenge, which resets the wrong-code count.
        challenge = Challenge(normalized, now + CHALLENGE_LIFETIME_MILLIS)
        return MockSendResult.SENT
    }

    fun verify(phone: String, code: String, consent: Boolean): MockLoginResult {
        val normalized = phone.filterNot(Char::isWhitespace)
        if (!isMockPhone(normalized)) return MockLoginResult.InvalidPhone
        if (!consent) return MockLoginResult.ConsentRequired
        // A malformed code is rejected before the challenge is consulted, so it uses no attempt.
        if (code.length != 6 || code.any { it !in '0'..'9' }) return MockLoginResult.InvalidCode
        val active = challenge ?: return MockLoginResult.CodeRequired
        if (active.phone != normalized) return MockLoginResult.CodeRequired
        if (nowMillis() >= active.expiresAtMillis) return MockLoginResult.ExpiredCode
        if (active.incorrectCodes >= MAX_INCORRECT_CODES) return MockLoginResult.AttemptsExceeded
        if (code != MOCK_CODE) {
            active.incorrectCodes += 1
            // The fifth wrong code already reports AttemptsExceeded, and every later call does too
            // until a new code is requested.
            return if (active.incorrectCodes == MAX_INCORRECT_CODES) {
                MockLoginResult.AttemptsExceeded
            } else {
                MockLoginResult.IncorrectCode
            }
        }
        // If storage fails, the challenge stays in place, so the same code can be retried.
        val authorized = registry.activate(normalized) ?: return MockLoginResult.StorageUnavailable
        challenge = null
        return authorized
    }

    fun signOut(): Boolean =
        if (registry.clearActive()) {
            challenge = null
            true
        } else {
            false
        }

    private class Challenge(val phone: String, val expiresAtMillis: Long) {
        var incorrectCodes = 0
    }
}
