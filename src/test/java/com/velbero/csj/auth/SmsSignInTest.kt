/*
 * Signs in, restores, refreshes and signs out through real threads, reading each result by running
 * the main looper. Sessions are saved through AndroidAuthSessionPersistence, so a second
 * AuthRuntime built on the same context stands for an app restart and must find the saved account.
 * The helpers chain: requestCode waits for the client and the agreements before asking for a code,
 * signIn submits the code the stub server recorded for that phone, and complete runs a suspend
 * call on the test scope.
 */
package com.velbero.csj.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.BuildConfig
import com.velbero.csj.auth.session.AndroidAuthSessionPersistence
import com.velbero.csj.auth.sms.SmsLoginController
import com.velbero.csj.awaitOnMainLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.auth.AuthServer
import stubs.keystore.AndroidKeyStoreProvider

/** SMS sign-in as the app joins it (AuthRuntime, SmsLoginController) against the stub auth server. */
@RunWith(RobolectricTestRunner::class)
class SmsSignInTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Main.immediate starts launched work inline on the main thread. The SupervisorJob keeps one
     * failed child from cancelling the rest, and tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy, so it is first built inside a test body, after setUp has installed the keystore
     * provider.
     */
    private val storage by lazy { AndroidAuthSessionPersistence(context, BuildConfig.AUTH_BASE_URL) }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        AuthServer.start()
    }

    @After
    fun tearDown() {
        scope.cancel()
        AuthServer.stop()
    }

    @Test
    fun signInSavesSessionThatANewRuntimeRestores() {
        val accountNo = signIn(AuthRuntime(context), "13900000001")
        // Eight digits with no leading zero.
        assertTrue(accountNo.matches(Regex("[1-9][0-9]{7}")))
        val restarted = AuthRuntime(context)
        assertEquals(accountNo, await { restarted.session.accountId.value })
    }

    @Test
    fun wrongCodeIsRefusedWithItsMessage() {
        val runtime = AuthRuntime(context)
        val controller = requestCode(runtime, "13900000002")
        val code = AuthServer.lastCode("13900000002")!!
        // Only the last digit changes, raised by one modulo ten. A code ending in 9 therefore ends
        // in 0, and the wrong code keeps the right length.
        controller.updateCode(code.dropLast(1) + (code.last() - '0' + 1) % 10)
        controller.submit()
        // Waits until submission has ended and a message is shown.
        val state = await { controller.state.value.takeIf { !it.isSubmitting && it.message != null } }
        assertEquals("验证码错误，请重新输入", state.message)
        assertFalse(state.authenticated)
        assertNull(runtime.session.accountId.value)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnRestore() {
        val accountNo = signIn(AuthRuntime(context), "13900000003")
        val signedIn = storage.load()!!
        // The access expiry is put 1 ms in the past, so the restored session must refresh before
        // it names the account.
        storage.save(signedIn.copy(accessExpiresAtMillis = System.currentTimeMillis() - 1))
        // An expired session is announced only once its tokens were refreshed.
        val restarted = AuthRuntime(context)
        assertEquals(accountNo, await { restarted.session.accountId.value })
        val refreshed = storage.load()!!
        // The refresh gave a new refresh token and an expiry that still lies ahead.
        assertNotEquals(signedIn.tokens.refreshToken, refreshed.tokens.refreshToken)
        assertTrue(refreshed.accessExpiresAtMillis > System.currentTimeMillis())
    }

    @Test
    fun signOutClearsSessionAndRevokesItsTokens() {
        val runtime = AuthRuntime(context)
        signIn(runtime, "13900000004")
        val refreshToken = storage.load()!!.tokens.refreshToken
        complete { runtime.session.signOut() }
        assertNull(runtime.session.accountId.value)
        assertNull(storage.load())
        // The refresh token from before sign-out must now be refused, with code 100015.
        val refused = complete { runCatching { runtime.api.refresh(refreshToken) }.exceptionOrNull() }
        assertEquals(100015, (refused as AuthApiException).code)
    }

    private fun requestCode(runtime: AuthRuntime, phone: String): SmsLoginController {
        val client = await { runtime.client.value }
        val controller = SmsLoginController(
            api = runtime.api,
            client = client,
            onAuthenticated = runtime::establishFromLogin,
            cooldown = runtime.cooldown,
            scope = scope,
            submissionCooldown = runtime.submissionCooldown,
        )
        // A code is only requested once the agreements have loaded, and consent is given before
        // the request.
        await { controller.state.value.agreementsReady.takeIf { it } }
        controller.updatePhone(phone)
        controller.setConsent(true)
        controller.requestCode()
        // Sending has ended and a positive code lifetime is reported, so the server sent a code.
        await { controller.state.value.takeIf { !it.isSending && it.codeLifetimeSeconds > 0 } }
        return controller
    }

    private fun signIn(runtime: AuthRuntime, phone: String): String {
        val controller = requestCode(runtime, phone)
        controller.updateCode(AuthServer.lastCode(phone)!!)
        controller.submit()
        await { controller.state.value.authenticated.takeIf { it } }
        return runtime.session.accountId.value!!
    }

    /**
     * The block runs on the main looper that await drives. Its success or failure is held in a
     * Result and rethrown on the test thread.
     */
    private fun <T> complete(block: suspend () -> T): T {
        var result: Result<T>? = null
        scope.launch { result = runCatching { block() } }
        return await { result }.getOrThrow()
    }

    // Runs the main looper until the value appears; the network work runs on its own threads.
    private fun <T : Any> await(value: () -> T?): T = awaitOnMainLooper(seconds = 30, read = value)
}
