/*
 * Hosts the Compose UI: Hilt injects the auth stores, the evidence repository and the mock
 * services, and onCreate hands them to CsjNavigation, with MockRequestDialog drawn after it.
 * Launch and later intents are both checked for a screen-capture extra, and each hit increments a
 * counter flow that the navigation receives.
 */
package com.velbero.csj

import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.velbero.csj.account.CsjAccountScreen
import com.velbero.csj.auth.AuthRuntime
import com.velbero.csj.auth.MockAuthStore
import com.velbero.csj.auth.MockLoginScreen
import com.velbero.csj.auth.localEvidenceAccountId
import com.velbero.csj.auth.sms.SmsLoginScreen
import com.velbero.csj.capture.AudioCaptureScreen
import com.velbero.csj.capture.CaptureScreen
import com.velbero.csj.capture.VideoCaptureScreen
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.evidence.EvidenceDetailScreen
import com.velbero.csj.evidence.EvidenceListScreen
import com.velbero.csj.home.CsjBottomNavigation
import com.velbero.csj.home.CsjHomeScreen
import com.velbero.csj.home.CsjNavigationTab
import com.velbero.csj.mock.IssuanceScenario
import com.velbero.csj.mock.MockEvidenceService
import com.velbero.csj.mock.MockRequestDialog
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.TimestampScenario
import com.velbero.csj.screen.ScreenCaptureRoute
import com.velbero.csj.verify.VerificationTabHost
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Zero means no capture request yet, and only this class writes it.
     */
    private val openScreenRequests = MutableStateFlow(0)

    @Inject lateinit var auth: MockAuthStore
    @Inject lateinit var remoteAuth: AuthRuntime
    @Inject lateinit var repository: EvidenceRepository
    @Inject lateinit var mockService: MockEvidenceService
    @Inject lateinit var mockRequests: MockRequestLog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so a launch request is already counted when composition first
        // reads the flow.
        readScreenIntent(intent)
        setContent {
            CsjNavigation(auth, remoteAuth, repository, mockService, mockRequests, window, openScreenRequests)
            MockRequestDialog(mockRequests)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent sent to the running activity comes here instead of onCreate, so it gets the
        // same check.
        readScreenIntent(intent)
    }

    // Each request bumps the counter so observers react even to repeated requests.
    private fun readScreenIntent(intent: Intent) {
        if (intent.getBooleanExtra("com.velbero.csj.OPEN_SCREEN_CAPTURE", false)) {
            openScreenRequests.value += 1
        }
    }
}

/*
 * Builds the app's whole navigation shell: one back stack of route keys, shown through NavDisplay
 * inside VerificationTabHost, plus the home screen, its dialogs and the window tweaks for capture
 * screens. Sign-in state, login errors, the screen-recording state and external open-screen
 * requests come in as flows and drive effects that edit the back stack. Every route change goes
 * through a few helpers (back, open, home, openEvidence, openAccount, openVerification), which
 * keep Home at the bottom and send signed-out users to Login. Capture and evidence routes need an
 * account id, and an effect clears them away once the session ends. Logout runs as a coroutine and
 * relies on that same effect to reset the stack once the account id turns null.
 */
@Composable
fun CsjNavigation(
    store: MockAuthStore,
    runtime: AuthRuntime,
    repository: EvidenceRepository,
    service: MockEvidenceService,
    log: MockRequestLog,
    window: Window,
    openScreenRequests: StateFlow<Int>,
) {
    // Each flow is collected with lifecycle awareness, so these values only update while the UI is
    // at least started.
    val mockAccount by store.account.collectAsStateWithLifecycle()
    val session by runtime.session.accountId.collectAsStateWithLifecycle()
    val loginError by runtime.session.error.collectAsStateWithLifecycle()
    val commitInProgress by runtime.loginCommitInProgress.collectAsStateWithLifecycle()
    // Null whenever there is no session; every check for "signed in" below compares this value,
    // not the raw session.
    // BuildConfig.REMOTE_AUTH picks the SMS sign-in; without it the mock sign-in's account is used.
    val accountId = if (BuildConfig.REMOTE_AUTH) session?.let { localEvidenceAccountId("https://evidence.example", it) } else mockAccount?.accountId
    val scope = rememberCoroutineScope()
    // Home is the only initial entry, and the saved stack comes back after recreation; the helpers
    // below never let it become empty.
    val backStack = rememberNavBackStack(Home)
    // Message shown on the home screen; it is saveable so it survives recreation, and most
    // navigation helpers reset it to null before moving.
    val loginHint = rememberSaveable { mutableStateOf<String?>(null) }
    val accountSheet = rememberSaveable { mutableStateOf(false) }
    // Set by the video and audio screens through onDarkModeChanged; it drives both
    // DarkCaptureWindow and the black content background.
    val hideSystemBars = remember { mutableStateOf(false) }
    // Last open-screen request already handled, so each request is acted on once.
    val consumedOpenRequest = remember { mutableIntStateOf(0) }
    // Counter of open-screen requests; only a value larger than consumedOpenRequest counts as new.
    val observedOpenRequest by openScreenRequests.collectAsStateWithLifecycle()
    val screenRecordingState by ScreenRecordingService.state.collectAsStateWithLifecycle()

    // The top of the stack is the visible destination; null cannot occur while the helpers keep at
    // least Home on the stack.
    val currentDestination = backStack.lastOrNull()
    // Login is grouped with Home here only for status-bar icon styling in CsjPageSystemBars.
    val isHomeRoute = currentDestination == Home || currentDestination is Login
    // These destinations draw edge to edge and handle insets themselves; all others get
    // safeDrawing padding below.
    val usesFullSurface = isHomeRoute ||
        currentDestination is EvidenceList ||
        currentDestination == Account ||
        currentDestination == Verification
    // Both composables install window effects only when their condition holds, and undo them when
    // the condition turns false and they leave composition.
    CsjPageSystemBars(window, isHomeRoute, usesFullSurface)
    DarkCaptureWindow(window, hideSystemBars.value)

    // Runs again whenever the account appears or disappears, or a login commit starts or ends, and
    // tidies the stack for the new state.
    LaunchedEffect(accountId, commitInProgress) {
        val current = backStack.lastOrNull()
        // Login is popped only after the commit has finished, so the login screen stays up while
        // sign-in is still being saved.
        if (accountId != null && current is Login && !commitInProgress) {
            // If the user came to Login straight from Home, the hint names what they tapped; for
            // example source "录像取证" asks them to tap that item again rather than opening it for
            // them.
            if (backStack.getOrNull(backStack.lastIndex - 1) == Home) loginHint.value = "已登录，请再次点击${current.source}"
            back(backStack)
        }
        // Once signed out, any protected route (capture, list, detail) is dropped and the stack
        // reset to Home; Login, Account and Verification may remain.
        if (accountId == null && current !is Login && current != Home && current != Account && current != Verification) {
            backStack.clear()
            backStack.add(Home)
        }
    }
    // Handles a request to reopen the screen-recording route, but only when signed in.
    LaunchedEffect(accountId, observedOpenRequest) {
        if (accountId != null && observedOpenRequest > consumedOpenRequest.intValue) {
            // The request is marked as handled before the state check, so a request that arrives
            // while recording is idle is used up and never replayed.
            consumedOpenRequest.intValue = observedOpenRequest
            // Example: observed 3, consumed 2, recording active and top is Home: consumed becomes
            // 3 and ScreenCapture is pushed; a second effect run with 3 does nothing.
            if (screenRecordingState != ScreenRecordingState.Idle && backStack.lastOrNull() != ScreenCapture) {
                backStack.add(ScreenCapture)
            }
        }
    }

    VerificationTabHost(
        active = backStack.lastOrNull() == Verification,
        onHome = { home(backStack) },
        onEvidence = { openEvidence(backStack, accountId, loginHint) },
        onAccount = { openAccount(backStack) },
        content = {
            val contentModifier = Modifier
                .fillMaxSize()
                .background(if (hideSystemBars.value) Color.Black else Color.White)
                .then(
                    if (usesFullSurface) Modifier else Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
                )

            NavDisplay(
                backStack = backStack,
                modifier = contentModifier,
                onBack = { back(backStack) },
                entryDecorators = listOf(
                    rememberSaveableStateHolderNavEntryDecorator(),
                    rememberViewModelStoreNavEntryDecorator(),
                ),
                entryProvider = entryProvider {
                    entry<Home> {
                        LaunchedEffect(accountId) {
                            reconcileAbandons(accountId, repository, loginHint)
                        }
                        // Each flow is remembered per account and repository, so recomposition
                        // does not build a new query; signed out, a one-value flow gives an empty
                        // list or null.
                        val records = remember(accountId, repository) {
                            accountId?.let(repository::observePendingPhotos) ?: flowOf(emptyList())
                        }.collectAsStateWithLifecycle(initialValue = emptyList()).value
                        val pendingVideo = remember(accountId, repository) {
                            accountId?.let(repository::observePendingVideo) ?: flowOf<EvidenceRecord?>(null)
                        }.collectAsStateWithLifecycle(initialValue = null).value
                        val pendingAudio = remember(accountId, repository) {
                            accountId?.let(repository::observePendingAudio) ?: flowOf<EvidenceRecord?>(null)
                        }.collectAsStateWithLifecycle(initialValue = null).value
                        val pendingScreen = remember(accountId, repository) {
                            accountId?.let(repository::observePendingScreen) ?: flowOf<EvidenceRecord?>(null)
                        }.collectAsStateWithLifecycle(initialValue = null).value
                        // Callbacks are remembered with the values they capture as keys, so they
                        // are rebuilt only when one of those values changes.
                        val onMe = remember(backStack) { { openAccount(backStack) } }
                        val onVerification = remember(backStack) { { openVerification(backStack, loginHint) } }
                        val onPhoto = remember(backStack, accountId) { { open(backStack, accountId, loginHint, "拍照取证", Capture()) } }
                        val onVideo = remember(backStack, accountId) { { open(backStack, accountId, loginHint, "录像取证", VideoCapture) } }
                        // With a pending audio record the button opens its detail instead of
                        // starting a new recording; pendingAudio is a key so the choice follows
                        // the latest record.
                        val onAudio = remember(backStack, accountId, pendingAudio) {
                            {
                                val pending = pendingAudio
                                open(backStack, accountId, loginHint, "录音取证", if (pending == null) AudioCapture else Detail(pending.id))
                            }
                        }
                        // The pending screen record's detail opens only when no recording is
                        // running; during a recording, ScreenCapture opens so the active session
                        // can be reached.
                        val onScreen = remember(backStack, accountId, pendingScreen, screenRecordingState) {
                            {
                                val target = pendingScreen
                                open(
                                    backStack,
                                    accountId,
                                    loginHint,
                                    "录屏取证",
                                    if (target != null && screenRecordingState == ScreenRecordingState.Idle) Detail(target.id) else ScreenCapture,
                                )
                            }
                        }
                        val onAll = remember(backStack, accountId) { { openEvidence(backStack, accountId, loginHint) } }
                        val onRemote = remember(backStack, accountId) { { open(backStack, accountId, loginHint, "换机视图", EvidenceList(true)) } }
                        // Pending photos without a timestamp path go back into capture with their
                        // id to resume; those with one open their detail.
                        val onPendingPhoto = remember<(EvidenceRecord) -> Unit>(backStack) { { record ->
                            backStack.add(if (record.tsaPath == null) Capture(record.id) else Detail(record.id))
                        } }
                        val onPendingFile = remember<(String) -> Unit>(backStack) { { id ->
                            backStack.add(Detail(id))
                        } }
                        // The local hint takes priority over the login error; the error shows only
                        // when no hint is set.
                        HomeScreen(
                            accountId != null, loginHint.value ?: loginError, records, pendingVideo, pendingAudio, pendingScreen, service,
                            onMe, onVerification, onPhoto, onVideo, onAudio, onScreen, onAll, onRemote,
                            onPendingPhoto, onPendingFile,
                        )
                    }
                    entry<Account> {
                        CsjAccountScreen(
                            signedIn = accountId != null,
                            displayAccountId = session,
                            onAccount = {
                                if (accountId == null) {
                                    // accountId is null in this branch, so open always pushes
                                    // Login with this source rather than Account.
                                    open(backStack, accountId, loginHint, "我的", Account)
                                } else {
                                    // A signed-in user gets the account sheet dialog instead of a
                                    // navigation change.
                                    accountSheet.value = true
                                }
                            },
                            onHome = { home(backStack) },
                            onEvidence = { openEvidence(backStack, accountId, loginHint) },
                            onVerification = { openVerification(backStack, loginHint) },
                        )
                    }
                    entry<Verification> {
                    }
                    entry<Login> {
                        // Leaving login returns via back(); a successful sign-in is popped by the
                        // effect above instead.
                        if (BuildConfig.REMOTE_AUTH) SmsLoginScreen(runtime, onCancel = { back(backStack) })
                        else MockLoginScreen(store, onCancel = { back(backStack) })
                    }
                    entry<Capture> { route ->
                        if (accountId == null) return@entry
                        CaptureScreen(
                            accountId = accountId,
                            repository = repository,
                            allowSimulatedEnvironment = BuildConfig.DEBUG,
                            onReview = { id ->
                                back(backStack)
                                backStack.add(Detail(id))
                            },
                            onExit = { back(backStack) },
                            onBusinessFailure = { text ->
                                loginHint.value = text
                                back(backStack)
                            },
                            resumeEvidenceId = route.resumeEvidenceId,
                        )
                    }
                    entry<VideoCapture> {
                        // Same signed-out guard as the photo capture entry.
                        if (accountId == null) return@entry
                        VideoCaptureScreen(
                            accountId = accountId,
                            repository = repository,
                            allowSimulatedEnvironment = BuildConfig.DEBUG,
                            onDarkModeChanged = { hideSystemBars.value = it },
                            onReview = { id ->
                                back(backStack)
                                backStack.add(Detail(id))
                            },
                            onExit = { back(backStack) },
                            onBusinessFailure = { text ->
                                loginHint.value = text
                                back(backStack)
                            },
                        )
                    }
                    entry<AudioCapture> {
                        // Same guard and detail handoff as the other capture entries.
                        if (accountId == null) return@entry
                        AudioCaptureScreen(
                            accountId = accountId,
                            repository = repository,
                            allowSimulatedEnvironment = BuildConfig.DEBUG,
                            onDarkModeChanged = { hideSystemBars.value = it },
                            onReview = { id ->
                                back(backStack)
                                backStack.add(Detail(id))
                            },
                            onExit = { back(backStack) },
                            onBusinessFailure = { text ->
                                loginHint.value = text
                                back(backStack)
                            },
                        )
                    }
                    entry<ScreenCapture> {
                        // Screen-recording route; it also receives the request log used by the
                        // mock services.
                        if (accountId == null) return@entry
                        ScreenCaptureRoute(
                            accountId = accountId,
                            repository = repository,
                            mockLog = log,
                            onOpenDetail = { id ->
                                back(backStack)
                                backStack.add(Detail(id))
                            },
                            onBack = { back(backStack) },
                            onTsaExhausted = {
                                loginHint.value = "三次重试后仍未取得时间戳，录屏原件已保留。"
                                back(backStack)
                            },
                        )
                    }
                    entry<EvidenceList> { route ->
                        if (accountId == null) return@entry
                        EvidenceListScreen(
                            accountId = accountId,
                            repository = repository,
                            remoteOnly = route.remoteOnly,
                            onOpenDetail = { id -> backStack.add(Detail(id, route.remoteOnly)) },
                            onBack = { back(backStack) },
                            bottomNavigation = { modifier, scale ->
                                val onEvidence = remember { {} }
                                val onVerification = remember(backStack) { { openVerification(backStack, loginHint) } }
                                val onHome = remember(backStack) { { home(backStack) } }
                                val onAccount = remember(backStack) { { openAccount(backStack) } }
                                CsjBottomNavigation(
                                    scale,
                                    onEvidence,
                                    onVerification,
                                    onAccount,
                                    modifier,
                                    CsjNavigationTab.EVIDENCE,
                                    onHome,
                                )
                            },
                        )
                    }
                    entry<Detail> { route ->
                        if (accountId == null) return@entry
                        // Signed-in detail view; back pops only this entry.
                        EvidenceDetailScreen(
                            accountId = accountId,
                            evidenceId = route.id,
                            repository = repository,
                            remoteOnly = route.remoteOnly,
                            onBack = { back(backStack) },
                        )
                    }
                },
            )
        },
    )

    // The sheet shows only while signed in; if the session ends, it disappears even though the
    // saved flag may still be true.
    if (accountSheet.value && accountId != null) {
        HomeDialog(
            title = "我的",
            onDismiss = { accountSheet.value = false },
            content = {
                BasicText(
                    text = "当前账号已登录",
                    style = TextStyle(color = Color(0xFF4C5F8D)),
                )
                val onEvidence = remember(backStack, accountId, loginHint, accountSheet) {
                    {
                        // The sheet closes before navigating so the dialog is not left over the
                        // new route.
                        accountSheet.value = false
                        openEvidence(backStack, accountId, loginHint)
                    }
                }
                HomeAction("我的证据", onEvidence)
                val onLogout = remember(backStack, accountId, loginHint, accountSheet, scope, store, runtime, screenRecordingState) {
                    {
                        accountSheet.value = false
                        logout(scope, store, screenRecordingState, loginHint, backStack, runtime)
                    }
                }
                HomeAction("退出登录", onLogout)
            },
        )
    }
}

/**
 * Pops the top entry only when something remains below it; a stack of just Home is left unchanged.
 */
internal fun back(backStack: NavBackStack<NavKey>) {
    if (backStack.size > 1) {
        backStack.removeAt(backStack.lastIndex)
    }
}

// Signed-out users are sent to login first; the source names what they tried to open.
private fun open(backStack: NavBackStack<NavKey>, accountId: String?, loginHint: MutableState<String?>, source: String, destination: NavKey) {
    // Any earlier hint is cleared so a stale message never shows after a new navigation.
    loginHint.value = null
    // Example: signed out and tapping the photo button pushes Login("拍照取证") on top of Home instead
    // of Capture().
    backStack.add(if (accountId == null) Login(source) else destination)
}

/**
 * Resets the stack to exactly [Home], dropping any routes above it.
 */
internal fun home(backStack: NavBackStack<NavKey>) {
    backStack.clear()
    backStack.add(Home)
}

/**
 * Opens the evidence list, or Login if signed out, without stacking a second copy of the same
 * list.
 */
internal fun openEvidence(backStack: NavBackStack<NavKey>, accountId: String?, loginHint: MutableState<String?>) {
    if (backStack.lastOrNull() == EvidenceList()) return
    // From the Account or Verification tabs, a signed-in user's stack is reset first: [Home,
    // Account] becomes [Home, EvidenceList]; signed out, Login is pushed on top of the tab
    // instead.
    if (accountId != null && (backStack.lastOrNull() == Account || backStack.lastOrNull() == Verification)) {
        home(backStack)
    }
    open(backStack, accountId, loginHint, "证据列表", EvidenceList())
}

/**
 * Always yields [Home, Account] unless Account is already on top; the account screen itself
 * handles the signed-out case.
 */
internal fun openAccount(backStack: NavBackStack<NavKey>) {
    if (backStack.lastOrNull() == Account) return
    home(backStack)
    backStack.add(Account)
}

/**
 * Verification needs no sign-in; the stack becomes [Home, Verification] and the hint is cleared.
 */
internal fun openVerification(backStack: NavBackStack<NavKey>, loginHint: MutableState<String?>) {
    if (backStack.lastOrNull() == Verification) return
    loginHint.value = null
    home(backStack)
    backStack.add(Verification)
}

/**
 * Signs out unless a screen recording is running; the navigation reset after success comes from
 * the account-id effect, not from here.
 */
internal fun logout(
    scope: CoroutineScope,
    store: MockAuthStore,
    recordingState: ScreenRecordingState,
    loginHint: MutableState<String?>,
    backStack: NavBackStack<NavKey>,
    runtime: AuthRuntime,
) {
    // While recording is running, logout is refused: the user is sent home with a hint to finish
    // the recording first.
    if (recordingState != ScreenRecordingState.Idle) {
        loginHint.value = "请先结束并处理正在进行的录屏"
        home(backStack)
        return
    }
    // Sign-out runs in the composition's scope, so it is cancelled if CsjNavigation leaves
    // composition.
    scope.launch {
        try {
            if (BuildConfig.REMOTE_AUTH) runtime.session.signOut() else store.signOut()
            loginHint.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            loginHint.value = "登录状态清理未完成，请重试"
            home(backStack)
        }
    }
}

/**
 * Sets status and navigation bar icon appearance for full-surface routes and restores the previous
 * values afterward.
 */
@Composable
private fun CsjPageSystemBars(window: Window, isHomeRoute: Boolean, usesFullSurface: Boolean) {
    // Leaving full-surface routes removes the effect from composition, and its onDispose restores
    // the saved appearance.
    if (!usesFullSurface) return
    // Keyed on isHomeRoute, so moving between Home and Login and the other full-surface routes
    // disposes and reinstalls with the new setting.
    DisposableEffect(window, isHomeRoute) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val previousStatusLight = controller.isAppearanceLightStatusBars
        val previousNavigationLight = controller.isAppearanceLightNavigationBars
        // Home and Login use light status-bar icons; the other full-surface routes use dark ones.
        // The navigation bar always uses dark icons.
        controller.isAppearanceLightStatusBars = !isHomeRoute
        controller.isAppearanceLightNavigationBars = true
        // The values saved before the change are written back, so nesting with another effect
        // returns to its state.
        onDispose {
            controller.isAppearanceLightStatusBars = previousStatusLight
            controller.isAppearanceLightNavigationBars = previousNavigationLight
        }
    }
}

// Hides the system bars and dims the screen while enabled; the previous state is restored on dispose.
@Composable
private fun DarkCaptureWindow(window: Window, enabled: Boolean) {
    // Turning enabled off removes the effect from composition and runs its onDispose restore.
    if (!enabled) return
    DisposableEffect(window) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val bars = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
        // Visibility is read before hiding, so only bars that were showing are shown again later.
        val rootInsets = ViewCompat.getRootWindowInsets(window.decorView)
        // With no root insets available, a bar is treated as visible, so restore will show it.
        val statusVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.statusBars()) != false
        val navigationVisible = rootInsets?.isVisible(WindowInsetsCompat.Type.navigationBars()) != false
        // Example: status bar visible and navigation bar hidden gives a restore mask of the status
        // bars only; a mask of 0 skips show on dispose.
        val restoreTypes =
            (if (statusVisible) WindowInsetsCompat.Type.statusBars() else 0) or
                (if (navigationVisible) WindowInsetsCompat.Type.navigationBars() else 0)
        val restoreBehavior = controller.systemBarsBehavior
        val restoreBrightness = window.attributes.screenBrightness
        // Hidden bars can still be revealed briefly by swiping, without leaving this mode.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(bars)
        val params = window.attributes
        // Window attributes are copied back through the setter, since editing the params object
        // alone does not apply the new brightness.
        params.screenBrightness = 0.01f
        window.attributes = params
        onDispose {
            controller.systemBarsBehavior = restoreBehavior
            // Only the bars recorded as visible are shown again; bars hidden beforehand stay
            // hidden.
            if (restoreTypes != 0) controller.show(restoreTypes)
            val restoreParams = window.attributes
            restoreParams.screenBrightness = restoreBrightness
            window.attributes = restoreParams
        }
    }
}

/**
 * Home page: the shared home layout plus a pending-evidence section, a chat-guide dialog and, in
 * debug builds, a mock-settings dialog.
 */
@Composable
private fun HomeScreen(
    signedIn: Boolean,
    returnHint: String?,
    pendingPhotos: List<EvidenceRecord>,
    pendingVideo: EvidenceRecord?,
    pendingAudio: EvidenceRecord?,
    pendingScreen: EvidenceRecord?,
    mock: MockEvidenceService,
    onAccount: () -> Unit,
    onVerification: () -> Unit,
    onCapture: () -> Unit,
    onVideoCapture: () -> Unit,
    onAudioCapture: () -> Unit,
    onScreenCapture: () -> Unit,
    onList: () -> Unit,
    onRemoteList: () -> Unit,
    onPendingPhoto: (EvidenceRecord) -> Unit,
    onPending: (String) -> Unit,
) {
    // Bumped after a mock scenario changes so its labels are rebuilt.
    var scenarioVersion by remember { mutableIntStateOf(0) }
    // Dialog visibility is saveable, so an open dialog reappears after recreation.
    var showChatGuide by rememberSaveable { mutableStateOf(false) }
    var showMockSettings by rememberSaveable { mutableStateOf(false) }
    CsjHomeScreen(
        returnHint,
        onCapture,
        onVideoCapture,
        onAudioCapture,
        onScreenCapture,
        onList,
        onVerification,
        onAccount,
        { showChatGuide = true },
        if (BuildConfig.DEBUG) { { showMockSettings = true } } else null,
    ) {
        // The pending section appears only for a signed-in user with at least one unfinished
        // record of any kind.
        if (signedIn && (pendingPhotos.isNotEmpty() || pendingVideo != null || pendingAudio != null || pendingScreen != null)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 27.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BasicText("待处理取证", style = TextStyle(color = Color(0xFF182B50), fontSize = 18.sp))
                // Each label ends with the first eight characters of the record id to tell entries
                // apart; a shorter id is shown whole.
                pendingPhotos.forEach { photo ->
                    HomeAction(
                        (if (photo.tsaPath == null) "继续申请照片" else "继续待确认照片") + " " + photo.id.take(8),
                    ) { onPendingPhoto(photo) }
                }
                pendingVideo?.let { record ->
                    HomeAction("继续处理录像 " + record.id.take(8)) { onPending(record.id) }
                }
                pendingAudio?.let { record ->
                    HomeAction("继续处理录音 " + record.id.take(8)) { onPending(record.id) }
                }
                pendingScreen?.let { record ->
                    HomeAction("继续处理录屏 " + record.id.take(8)) { onPending(record.id) }
                }
            }
        }
    }
    if (showChatGuide) {
        // The guide explains recording chats and ends with a shortcut that closes the dialog and
        // starts screen capture.
        HomeDialog("聊天记录取证方法", { showChatGuide = false }) {
            BasicText(
                "1. 准备需要记录的聊天页面，避免带入无关隐私。\n\n2. 使用录屏取证，完成环境检查、屏幕共享授权和微信验真。\n\n3. 连续展示相关聊天上下文，结束后检查视频内容并保存原件。",
                style = TextStyle(color = Color(0xFF4C5F8D), fontSize = 16.sp, lineHeight = 25.sp),
            )
            HomeAction("去录屏取证") {
                showChatGuide = false
                onScreenCapture()
            }
        }
    }
    // The debug check is repeated here, so a restored showMockSettings flag cannot open this
    // dialog in a release build.
    if (showMockSettings && BuildConfig.DEBUG) {
        HomeDialog("开发查询", { showMockSettings = false }) {
            BasicText(
                "取证、时间戳、上传、支付及证书使用模拟服务；短信登录按当前构建配置连接。",
                style = TextStyle(color = Color(0xFF4C5F8D), fontSize = 14.sp),
            )
            // Remote view and scenario switches are offered only when signed in.
            if (signedIn) {
                HomeAction("查看同账号换机视图") {
                    showMockSettings = false
                    onRemoteList()
                }
                // Changing scenarioVersion replaces this block, so the buttons are rebuilt and
                // their labels read the current scenarios again.
                key(scenarioVersion) {
                    HomeAction("时间戳模拟场景：" + getLabel(mock.timestampScenario)) {
                        // Steps to the next enum entry and wraps around: with four timestamp
                        // scenarios, BUSINESS_FAILURE (ordinal 3) gives (3 + 1) % 4 = 0, which is
                        // SUCCESS.
                        mock.timestampScenario =
                            TimestampScenario.entries[(mock.timestampScenario.ordinal + 1) % TimestampScenario.entries.size]
                        scenarioVersion++
                    }
                    HomeAction("出证模拟场景：" + getLabel(mock.issuanceScenario)) {
                        // Same cycling over the six issuance scenarios: CLOUD_ONCE (ordinal 5)
                        // wraps to SUCCESS.
                        mock.issuanceScenario =
                            IssuanceScenario.entries[(mock.issuanceScenario.ordinal + 1) % IssuanceScenario.entries.size]
                        scenarioVersion++
                    }
                }
            }
        }
    }
}

/**
 * Shared dialog frame: title, caller content, then a close button that always calls onDismiss.
 */
@Composable
private fun HomeDialog(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val corner = 24.dp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 660.dp)
                .background(Color.White, RoundedCornerShape(corner))
                .verticalScroll(rememberScrollState())
                .padding(corner),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BasicText(title, style = TextStyle(color = Color(0xFF182B50), fontSize = 22.sp))
            content()
            // The close button is always last, after whatever content the caller supplies.
            HomeAction("关闭", onDismiss)
        }
    }
}

/**
 * Full-width tappable row used for every action button on the home page and in its dialogs.
 */
@Composable
private fun HomeAction(label: String, click: () -> Unit) {
    BasicText(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(Color(0xFFE4EDF8))
            .clickable(role = Role.Button, onClick = click)
            .padding(12.dp),
    )
}

/**
 * Exhaustive when with no else, so a new TimestampScenario entry fails to compile until it gets a
 * label here.
 */
internal fun getLabel(scenario: TimestampScenario): String = when (scenario) {
    TimestampScenario.SUCCESS -> "正常"
    TimestampScenario.NETWORK_ONCE -> "一次网络失败"
    TimestampScenario.UNKNOWN_ONCE -> "请求成功但首次回包丢失"
    TimestampScenario.BUSINESS_FAILURE -> "业务拒绝"
}

/**
 * Exhaustive like the timestamp version; each IssuanceScenario entry needs its own label.
 */
internal fun getLabel(scenario: IssuanceScenario): String = when (scenario) {
    IssuanceScenario.SUCCESS -> "正常"
    IssuanceScenario.UPLOAD_ONCE -> "一次上传失败"
    IssuanceScenario.PAYMENT_CANCEL -> "取消支付"
    IssuanceScenario.PAYMENT_UNKNOWN -> "支付结果待确认"
    IssuanceScenario.CERTIFICATE_ONCE -> "一次证书签发失败"
    IssuanceScenario.CLOUD_ONCE -> "一次云端保存失败"
}
