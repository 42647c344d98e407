/*
 * Exercises MockAuth's sign-in rules against a clock the test controls. The trailing lambda
 * returns the mutable now, so tests step time by adding milliseconds instead of sleeping. The
 * registry stub authorizes every phone as account-<phone> and always reports the session cleared,
 * so each result comes only from MockAuth's phone, consent, cooldown, expiry and attempt checks.
 */
package com.velbero.csj.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MockAuthTest {
    private var now = 1_000L
    private val auth = MockAuth(
        object : MockAccountRegistry {
            override fun activate(phone: String) = MockLoginResult.Authorized(MockAccount("account-$phone"), created = true)
            override fun clearActive() = true
        },
    ) { now }

    @Test
    fun testCodeSignsInAndOut() {
        assertEquals(MockSendResult.SENT, auth.requestCode("10000000001", consent = true))
        val result = auth.verify("10000000001", MOCK_CODE, consent = true)
        assertEquals(MockAccount("account-10000000001"), (result as MockLoginResult.Authorized).account)
        assertTrue(auth.signOut())
    }

    @Test
    fun onlyTestPhonesWithConsentGetCodes() {
        assertEquals(MockSendResult.INVALID_PHONE, auth.requestCode("13800138000", consent = true))
        assertEquals(MockSendResult.CONSENT_REQUIRED, auth.requestCode("10000000002", consent = false))
        assertEquals(MockLoginResult.InvalidPhone, auth.verify("10000100002", MOCK_CODE, consent = true))
        assertEquals(MockLoginResult.ConsentRequired, auth.verify("10000000002", MOCK_CODE, consent = false))
    }

    @Test
    fun resendWaitsSixtySeconds() {
        auth.requestCode("10000000003", consent = true)
        // The resend cooldown holds across phones: a different number asked right after the first
        // is still refused.
        assertEquals(MockSendResult.COOLDOWN, auth.requestCode("10000000004", consent = true))
        now += 59_500
        // After 59 500 ms, half a second remains, and the expected 1 shows that a partial second
        // counts as a whole one.
        assertEquals(1, auth.cooldownSeconds())
        now += 500
        assertEquals(MockSendResult.SENT, auth.requestCode("10000000004", consent = true))
    }

    @Test
    fun codeExpiresAfterFiveMinutes() {
        auth.requestCode("10000000005", consent = true)
        // Exactly 300 000 ms later the code already counts as expired.
        now += 5 * 60_000
        assertEquals(MockLoginResult.ExpiredCode, auth.verify("10000000005", MOCK_CODE, consent = true))
    }

    @Test
    fun fifthWrongCodeLocksTheCodeUntilANewOne() {
        auth.requestCode("10000000006", consent = true)
        repeat(4) { assertEquals(MockLoginResult.IncorrectCode, auth.verify("10000000006", "135790", consent = true)) }
        assertEquals(MockLoginResult.AttemptsExceeded, auth.verify("10000000006", "135790", consent = true))
        // Once locked, even the right code is refused.
        assertEquals(MockLoginResult.AttemptsExceeded, auth.verify("10000000006", MOCK_CODE, consent = true))
        // The 60 s step lets the cooldown pass so that a new code can be sent, and that new code
        // clears the lock.
        now += 60_000
        auth.requestCode("10000000006", consent = true)
        assertTrue(auth.verify("10000000006", MOCK_CODE, consent = true) is MockLoginResult.Authorized)
    }
}
