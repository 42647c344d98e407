package com.velbero.csj

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.auth.AuthRuntime
import com.velbero.csj.auth.MockAuthStore
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.mock.MockRequestLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider

/** The navigation shell's stack helpers: tabs are never stacked twice and Home stays at the bottom. */
@RunWith(RobolectricTestRunner::class)
class NavigationHelpersTest {
    private val stack = NavBackStack<NavKey>(Home)
    private val hint = mutableStateOf<String?>("已登录，请再次点击拍照取证")

    // The stack and hint are snapshot state: once a screen test in this sandbox has started
    // Compose, their writes post work to the main looper, which must run before the test ends, or
    // Compose's dispatcher waits for it in every later test.
    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsResetTheStackAndAreNeverStackedTwice() {
        openEvidence(stack, "account", hint)
        openEvidence(stack, "account", hint)
        assertEquals(listOf(Home, EvidenceList()), stack.toList())
        assertNull(hint.value)

        openAccount(stack)
        openAccount(stack)
        assertEquals(listOf(Home, Account), stack.toList())
        openVerification(stack, hint)
        openVerification(stack, hint)
        assertEquals(listOf(Home, Verification), stack.toList())
        // From a tab, the signed-in evidence list replaces the tab rather than stacking on it.
        openEvidence(stack, "account", hint)
        assertEquals(listOf(Home, EvidenceList()), stack.toList())

        back(stack)
        back(stack)
        assertEquals(listOf<NavKey>(Home), stack.toList())
    }

    @Test
    fun signedOutProtectedRoutesOpenLoginWithTheirSource() {
        openAccount(stack)
        openEvidence(stack, null, hint)
        assertEquals(listOf(Home, Account, Login("证据列表")), stack.toList())
        home(stack)
        assertEquals(listOf<NavKey>(Home), stack.toList())
    }

    @Test
    fun signOutIsRefusedWhileAScreenRecordingRuns() {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = MockAuthStore(context, MockRequestLog(false))
        val runtime = AuthRuntime(context)
        openAccount(stack)
        logout(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), store, ScreenRecordingState.Starting, hint, stack, runtime)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请先结束并处理正在进行的录屏", hint.value)
        assertEquals(listOf<NavKey>(Home), stack.toList())
    }
}
