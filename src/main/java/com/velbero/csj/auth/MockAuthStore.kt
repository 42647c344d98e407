/*
 * Serializes calls into MockAuth with @Synchronized and records each login request in
 * MockRequestLog before handing it on. It also mirrors the signed-in account into a StateFlow,
 * which observers read through account. The flow starts from the registry's stored active account
 * and changes only after a successful verify or signOut.
 */
package com.velbero.csj.auth

import android.content.Context
import android.os.SystemClock
import com.velbero.csj.mock.MockRequestLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MockAuthStore(
    context: Context,
    private val requests: MockRequestLog,
) {
    /**
     * The application context keeps the registry from holding a shorter-lived Activity.
     */
    private val registry = LocalMockAccountRegistry(context.applicationContext)
    /**
     * elapsedRealtime is monotonic, so changing the wall clock cannot shorten cooldowns or expiry.
     */
    private val auth = MockAuth(registry) { SystemClock.elapsedRealtime() }
    private val active = MutableStateFlow(registry.activeAccount())

    val account: StateFlow<MockAccount?> = active.asStateFlow()

    @Synchronized
    internal fun cooldownSeconds(): Int = auth.cooldownSeconds()

    @Synchronized
    internal fun requestCode(
        phone: String,
        consent: Boolean,
    ): MockSendResult {
        // Logging runs before validation, so rejected attempts are still recorded; whitespace is
        // stripped only in the log.
        requests.record(
            "POST",
            "/auth/sms/code",
            "phone" to phone.filterNot { it.isWhitespace() },
            "consent" to consent,
        )
        return auth.requestCode(phone, consent)
    }

    @Synchronized
    internal fun verify(
        phone: String,
        code: String,
        consent: Boolean,
    ): MockLoginResult {
        requests.record(
            "POST",
            "/auth/sms/login",
            "phone" to phone.filterNot { it.isWhitespace() },
            // Only the fixed test code is recorded as entered; anything else is masked.
            "code" to if (code == MOCK_CODE) MOCK_CODE else "******",
            "consent" to consent,
        )
        val result = auth.verify(phone, code, consent)
        // A failed verify leaves any current account in place.
        if (result is MockLoginResult.Authorized) {
            active.value = result.account
        }
        return result
    }

    @Synchronized
    fun signOut() {
        if (auth.signOut()) {
            active.value = null
        }
    }
}
