/*
 * Drives the video evidence capture screen: it builds a per-account VideoCaptureViewModel,
 * collects its state, and renders a camera preview plus the controls and dialogs for each
 * VideoState. Permission results, lifecycle events and screen-off broadcasts all lead into refresh
 * or leaveForeground, so the view model learns when capture enters or leaves the foreground. While
 * capture is under way or about to start, and location is both permitted and chosen, a loop polls
 * for a fix every ten seconds, hands it to the view model and reverse-geocodes the newest point
 * for display. Review, Rejected and Exit states become navigation callbacks whenever that outcome
 * value changes, and dark recording blacks out the screen until a double tap.
 */
package com.velbero.csj.capture

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.VideoCameraController
import com.velbero.csj.capture.device.VideoCameraPreview
import com.velbero.csj.capture.device.VideoQuality
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.files.EvidenceStorageAccess
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The host receives onDarkModeChanged(true) while the black overlay is active and
 * onDarkModeChanged(false) when it goes away, so it can react for exactly as long as dark
 * recording lasts.
 */
@Composable
fun VideoCaptureScreen(
    accountId: String,
    repository: EvidenceRepository,
    allowSimulatedEnvironment: Boolean,
    onDarkModeChanged: (Boolean) -> Unit,
    onReview: (String) -> Unit,
    onExit: () -> Unit,
    onBusinessFailure: (String) -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    val checks = remember(application) { PlatformChecks(application) }
    // The key "video:$accountId" gives each account its own view model in the store owner, so
    // switching accounts never reuses another account's capture state; the permission lambda
    // rereads the grants on every call instead of capturing them at creation.
    val viewModel: VideoCaptureViewModel = viewModel(
        key = "video:$accountId",
        factory = viewModelFactory {
            initializer {
                VideoCaptureViewModel(
                    accountId,
                    repository,
                    checks,
                    { CapturePermissions.read(application).videoGranted },
                    allowSimulatedEnvironment,
                )
            }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val latestLocation by viewModel.latestLocation.collectAsStateWithLifecycle()
    // Holds a snapshot of the grants; refresh replaces it after permission dialogs and on start or
    // resume, since the system does not push grant changes to the screen.
    var permissions by remember(context) { mutableStateOf(CapturePermissions.read(context)) }
    var permissionError by remember { mutableStateOf<String?>(null) }
    // These saveable choices survive configuration changes, so a rotation keeps the location
    // opt-out, lens and quality.
    var recordLocation by rememberSaveable { mutableStateOf(true) }
    var frontCamera by rememberSaveable { mutableStateOf(false) }
    var quality by rememberSaveable { mutableStateOf(VideoQuality.HIGH) }
    // Set only by the preview's callback; null means no camera is bound yet, and the start buttons
    // stay disabled until a controller arrives.
    var cameraController by remember { mutableStateOf<VideoCameraController?>(null) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    // Starts from the lifecycle's current state and is later updated by refresh, ON_STOP and the
    // screen-off receiver.
    var foreground by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // Incremented by the re-locate buttons; being an effect key, each bump cancels the running
    // poll and starts a fresh fix at once.
    var locationRefreshToken by remember { mutableIntStateOf(0) }
    var locationReading by remember { mutableStateOf(VideoLocationReading()) }

    // Location is used only when it is both permitted and not skipped by the user.
    val locationEnabled = permissions.location && recordLocation
    // Polling runs only while visible and in states where capture is under way or about to start;
    // Permissions, Checking, Environment, Failed and the outcome states stop it.
    val shouldPollLocation = foreground && locationEnabled && when (state) {
        is VideoState.Ready,
        VideoState.Preparing,
        is VideoState.RecordingVideo,
        is VideoState.Finalizing,
        VideoState.Requesting,
        is VideoState.Retry -> true
        else -> false
    }

    // The effect restarts whenever a key changes, so turning location off first resets the reading
    // and then returns without polling.
    LaunchedEffect(shouldPollLocation, locationRefreshToken, locationEnabled) {
        if (!locationEnabled) {
            locationReading = VideoLocationReading()
        }
        if (!shouldPollLocation) return@LaunchedEffect
        // Never exits on its own; the loop ends by cancellation when a key changes or the screen
        // leaves composition.
        while (true) {
            val requestedAt = SystemClock.elapsedRealtime()
            locationReading = locationReading.copy(searching = true, failed = false)
            // Waits up to 8 s for a fix; a null result means no fix in that time.
            val location = checks.location(VIDEO_LOCATION_TIMEOUT_MILLIS)
            if (location != null) {
                // Only successful fixes reach the view model, so a failed attempt keeps the last
                // point and just marks the reading as failed.
                viewModel.updateLocation(location)
                locationReading = VideoLocationReading()
            } else {
                locationReading = locationReading.copy(searching = false, failed = true)
            }
            // Pacing subtracts the time the request took: a fix taking 3,000 ms leaves a 7,000 ms
            // delay, and an 8,000 ms timeout leaves 2,000 ms, so attempts start about every 10 s;
            // a negative remainder is clamped to no delay.
            val elapsed = SystemClock.elapsedRealtime() - requestedAt
            delay((VIDEO_LOCATION_INTERVAL_MILLIS - elapsed).coerceAtLeast(0L))
        }
    }

    // Hides the view model's last point when location is off, even if it still holds one.
    val displayedPoint = if (locationEnabled) latestLocation else null
    // Restarts whenever the point or the polling flag changes; the address is paired with the
    // point it was resolved for.
    val resolvedAddress by produceState<Pair<GeoPoint, String>?>(
        initialValue = null,
        displayedPoint,
        shouldPollLocation,
    ) {
        // Clears the address when there is nothing to show or polling has stopped, so no geocoding
        // runs in the background.
        if (displayedPoint == null || !shouldPollLocation) {
            value = null
            return@produceState
        }
        value = resolveVideoAddress(application, displayedPoint)?.let { displayedPoint to it }
    }
    // The old pair stays in value while a new lookup runs, so comparing its point drops a stale
    // address until the current point has its own.
    val currentAddress = resolvedAddress?.takeIf { it.first == displayedPoint }?.second

    // The skip_dark_hint flag persists the "don't show again" choice across launches.
    val preferences = remember(application) { application.getSharedPreferences("video_capture", Context.MODE_PRIVATE) }
    var skipDarkHint by remember(preferences) { mutableStateOf(preferences.getBoolean("skip_dark_hint", false)) }
    var showDarkPrompt by rememberSaveable { mutableStateOf(false) }
    var showDarkHint by rememberSaveable { mutableStateOf(false) }
    var dontShowDarkHintAgain by rememberSaveable { mutableStateOf(false) }

    // Rereads permissions and foreground state; it only ever calls enterForeground, while leaving
    // the foreground is left to ON_STOP, screen-off and disposal.
    fun refresh() {
        permissions = CapturePermissions.read(context)
        foreground = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (foreground) viewModel.enterForeground()
    }

    // Does nothing until the preview has supplied a controller, and passes locationEnabled so the
    // view model knows whether this recording records location.
    fun startRecording(dark: Boolean) {
        val current = cameraController ?: return
        viewModel.start(current, dark, locationEnabled)
    }

    // Both launchers ignore their result and call refresh, which rereads the actual grants from
    // the system; this launcher also serves the microphone and storage requests.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refresh() }
    val multiplePermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refresh() }
    // Keyed on the lifecycle owner and view model, so the observer and receiver are registered
    // once per pair and always removed together in onDispose.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Refreshing on resume as well as start picks up grants changed in system settings
                // when the user comes back.
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> refresh()
                Lifecycle.Event.ON_STOP -> {
                    foreground = false
                    viewModel.leaveForeground()
                }
                else -> Unit
            }
        }
        // Turning the screen off takes the capture out of the foreground.
        val screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                foreground = false
                viewModel.leaveForeground()
            }
        }
        // Registered on the application context, so it must be unregistered on that same context
        // in onDispose; the screen-off broadcast comes from the system and is still delivered to a
        // receiver that is not exported.
        ContextCompat.registerReceiver(
            application,
            screenReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition also counts as leaving the foreground, so the view model is never
        // left believing the screen is visible.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            application.unregisterReceiver(screenReceiver)
            viewModel.leaveForeground()
        }
    }

    // Every other state maps to null, so progress updates such as elapsed time do not restart the
    // navigation effect.
    val outcome = state.takeIf {
        it is VideoState.Review || it is VideoState.Rejected || it == VideoState.Exit
    }
    LaunchedEffect(outcome) {
        when (outcome) {
            is VideoState.Review -> onReview(outcome.evidenceId)
            is VideoState.Rejected -> onBusinessFailure(outcome.message)
            VideoState.Exit -> onExit()
            else -> Unit
        }
    }
    // The view model gets the first chance to consume back, for example to raise a stop prompt;
    // only when it declines does the screen exit.
    val onBack = {
        if (!viewModel.interceptBack()) onExit()
    }
    BackHandler(onBack = onBack)
    val current = state
    // Dark mode counts only while no stop prompt is pending, so a prompt shows over the normal
    // view rather than the black overlay.
    val darkActive = current is VideoState.RecordingVideo && current.dark && current.prompt == null
    // Because this effect is composed only while darkActive holds, entering dark mode reports true
    // and leaving it disposes the effect, which reports false.
    if (darkActive) {
        DisposableEffect(onDarkModeChanged) { onDarkModeChanged(true); onDispose { onDarkModeChanged(false) } }
    }
    // The preview stays mounted through an environment change until the recording is finalized.
    val showCamera = current is VideoState.Ready ||
        current == VideoState.Preparing ||
        current is VideoState.RecordingVideo ||
        current is VideoState.Finalizing ||
        (current is VideoState.EnvironmentChanged && !current.finalized)

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(CaptureBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The preview takes 46% of the available height, clamped: 800 dp gives 368 dp, 2,000 dp
        // gives 440 dp, and 200 dp gives 92 dp, raised to 140 dp.
        val cameraHeight = (maxHeight * 0.46f).coerceIn(140.dp, 440.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CaptureAction("返回", onBack, primary = false)
            BasicText(
                "录像取证",
                style = TextStyle(
                    color = CaptureInk,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The final flag is true only in Ready or while recording with nothing covering the
            // preview: no dark overlay, prompt or dark hint.
            if (showCamera) {
                VideoCameraPreview(
                    quality,
                    frontCamera,
                    Modifier
                        .fillMaxWidth()
                        .height(cameraHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black),
                    { controller ->
                        cameraController = controller
                        // A new controller clears a stale camera error, while a null controller
                        // leaves any reported error visible.
                        if (controller != null) cameraError = null
                    },
                    { cameraError = it },
                    current is VideoState.Ready ||
                        (current is VideoState.RecordingVideo && !darkActive && current.prompt == null && !showDarkHint),
                )
            }
            when (current) {
                VideoState.Permissions -> {
                    CaptureText("录像需要相机、麦克风和共享存储权限。原件及时间戳文件保存在本机。")
                    // Only missing permissions get a button, so the list shrinks as refresh picks
                    // up each grant.
                    if (!permissions.camera) CaptureAction("授权相机", {
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    })
                    if (!permissions.microphone) CaptureAction("授权麦克风", {
                        cameraPermission.launch(Manifest.permission.RECORD_AUDIO)
                    })
                    if (!permissions.storage) CaptureAction("授权共享存储", {
                        // Uses a runtime permission when one exists; otherwise it tries the
                        // storage settings screens and shows an error only if none could be
                        // opened.
                        val runtimePermission = EvidenceStorageAccess.runtimePermission
                        if (runtimePermission != null) {
                            cameraPermission.launch(runtimePermission)
                        } else {
                            permissionError =
                                if (openSettings(context, EvidenceStorageAccess.settingsIntents(context))) null else "无法打开共享存储授权设置。"
                        }
                    })
                    CaptureAction("打开应用设置", {
                        val appSettings = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        )
                        // openSettings reports whether a screen opened; success clears any earlier
                        // error message.
                        permissionError =
                            if (openSettings(context, listOf(appSettings))) null else "无法打开应用设置。"
                    }, primary = false)
                    permissionError?.let { CaptureStatus(it) }
                }
                VideoState.Checking -> CaptureStatus("正在检查设备环境…")
                is VideoState.Environment -> {
                    // Start appears only when the check allows capture; recheck is always offered,
                    // and the simulated check only when allowed and not already simulated.
                    EnvironmentResults(current.checked)
                    if (current.checked.canCapture) {
                        if (permissions.location) {
                            CaptureText("已授权定位，可在开始录像前跳过。")
                        } else {
                            CaptureText("未记录位置。可授权定位，也可直接开始取证。")
                            CaptureAction("授权定位（可选）", {
                                multiplePermissions.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }, primary = false)
                        }
                        CaptureAction("开始取证", viewModel::openPreview)
                    }
                    CaptureAction("重新检测设备环境", { viewModel.checkEnvironment(false) }, primary = false)
                    if (allowSimulatedEnvironment && !current.checked.simulated) {
                        CaptureAction("使用 Mock 测试环境（模拟）", { viewModel.checkEnvironment(true) }, primary = false)
                    }
                }
                is VideoState.Ready -> {
                    if (current.simulated) CaptureText("Mock 测试环境（模拟）")
                    CaptureText("取证前建议预留 10 GB 存储空间。")
                    cameraError?.let { CaptureStatus(it) }
                    // Copied to a local value so the null checks below smart-cast to a controller
                    // that cannot change mid-composition.
                    val controller = cameraController
                    if (controller == null && cameraError == null) {
                        CaptureStatus("正在启动录像相机…")
                    }
                    VideoLocationControls(
                        locationEnabled,
                        locationReading,
                        displayedPoint,
                        currentAddress,
                        { locationRefreshToken += 1 },
                    )
                    // Skipping location also clears the view model's point, so a stale fix is not
                    // attached to the recording.
                    if (permissions.location) CaptureAction(
                        if (recordLocation) "跳过定位" else "记录位置",
                        {
                            recordLocation = !recordLocation
                            if (!recordLocation) viewModel.updateLocation(null)
                        },
                        primary = false,
                    )
                    CaptureAction(
                        "开始录像",
                        { startRecording(false) },
                        controller != null,
                    )
                    // Starting dark from Ready always goes through the explanatory prompt first;
                    // the persisted skip flag only applies while recording.
                    CaptureAction(
                        "暗屏取证",
                        { showDarkPrompt = true },
                        controller != null,
                        false,
                    )
                    // The suffix adds the controller's own quality label when one is bound, or
                    // nothing otherwise.
                    val qualitySuffix = controller?.qualityLabel?.let { " · $it" } ?: ""
                    if (controller != null) {
                        CaptureText("当前镜头 " + if (controller.frontFacing) "前置" else "后置")
                    }
                    // Changing quality or lens drops the controller and error, which disables
                    // start until the preview rebinds with the new setting and reports a fresh
                    // controller.
                    CaptureAction("画质：${quality.label}$qualitySuffix", {
                        cameraController = null
                        cameraError = null
                        quality = if (quality == VideoQuality.HIGH) VideoQuality.STANDARD else VideoQuality.HIGH
                    }, primary = false)
                    CaptureAction("翻转镜头", {
                        cameraController = null
                        cameraError = null
                        frontCamera = !frontCamera
                    }, controller != null && controller.canFlip, false)
                    // Torch state is collected from the controller only when the lens supports a
                    // torch.
                    if (controller != null && controller.canTorch) {
                        val enabled by controller.torchEnabled.collectAsStateWithLifecycle()
                        CaptureAction("常亮补光：${if (enabled) "开启" else "关闭"}", {
                            controller.setTorch(!enabled)
                        }, primary = false)
                    } else if (controller != null) {
                        CaptureText("当前镜头不支持常亮补光")
                    }
                }
                VideoState.Preparing -> CaptureStatus("正在准备录像…")
                is VideoState.RecordingVideo -> {
                    CaptureStatus("● 录制中  ${captureElapsed(current.elapsedMillis)}")
                    VideoLocationControls(
                        locationEnabled,
                        locationReading,
                        displayedPoint,
                        currentAddress,
                        { locationRefreshToken += 1 },
                    )
                    CaptureAction("停止录像", viewModel::requestManualStop)
                    // With the hint skipped, dark mode starts at once; otherwise the checkbox is
                    // reset and the hint dialog is shown.
                    CaptureAction("暗屏取证", {
                        if (skipDarkHint) {
                            viewModel.setDark(true)
                        } else {
                            dontShowDarkHintAgain = false
                            showDarkHint = true
                        }
                    }, primary = false)
                    // Disabled while a frame capture is still in progress, so taps cannot stack
                    // requests.
                    CaptureAction("抓拍", viewModel::snapshot, !current.takingFrame, false)
                    current.frameStatus?.let { CaptureText(it) }
                }
                is VideoState.EnvironmentChanged -> Unit
                is VideoState.Finalizing -> CaptureStatus(current.message)
                VideoState.Requesting -> CaptureStatus("正在申请时间戳…")
                is VideoState.Retry -> CaptureStatus("录像已保存至本机")
                is VideoState.Failed -> {
                    CaptureStatus(current.message)
                    CaptureAction("返回首页", onBack)
                }
                is VideoState.Review -> CaptureStatus("时间戳已申请，正在打开录像确认…")
                is VideoState.Rejected -> CaptureStatus(current.message)
                // Navigation for Exit is done by the outcome effect, so nothing is drawn here.
                VideoState.Exit -> Unit
            }
        }
        // The overlay fills the whole box and covers the controls, so recording continues with
        // nothing tappable but the overlay.
        if (darkActive) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black)
                    .pointerInput(viewModel) {
                        // Two taps within the double-tap window leave the dark screen.
                        var lastTapAt = 0L
                        detectTapGestures {
                            val now = SystemClock.uptimeMillis()
                            // Example: a tap at 1,000 ms stores 1,000; a tap at 1,250 ms is 250 ≤
                            // 300 and leaves dark mode, and the reset to 0 makes a third tap count
                            // as a first one; a tap at 1,400 ms instead becomes the new first tap.
                            if (now - lastTapAt <= VIDEO_DARK_DOUBLE_TAP_MILLIS) {
                                lastTapAt = 0L
                                viewModel.setDark(false)
                            } else {
                                lastTapAt = now
                            }
                        }
                    }
                    .semantics {
                        contentDescription = "暗屏录像中，双击恢复录像画面"
                    },
            )
        }
    }
    // Dialogs are drawn after the box so they sit on top, and the else-if chain shows at most one,
    // with an environment change taking priority.
    if (current is VideoState.EnvironmentChanged) {
        CapturePrompt("取证环境已变化", current.reason, "确定", viewModel::acknowledgeEnvironmentChange)
    } else if (current is VideoState.RecordingVideo && current.prompt == StopPrompt.SIZE_LIMIT) {
        CapturePrompt(
            "录像达到大小上限",
            "当前录像已达到 3.5 GB，请结束录像并完成取证。",
            "结束取证",
            viewModel::finishRecording,
        )
    } else if (current is VideoState.RecordingVideo && current.prompt == StopPrompt.USER) {
        CapturePrompt(
            "结束录像？",
            "结束后将为本次录像申请免费时间戳。",
            "结束取证",
            viewModel::finishRecording,
            viewModel::continueRecording,
        )
    } else if (current is VideoState.Retry) {
        // The retry prompt receives the state's window and hands retrying or cancelling to the
        // view model.
        CaptureNetworkRetryPrompt("录像", current.window, viewModel::retryNow, viewModel::cancelRetry)
    } else if (current is VideoState.Ready && showDarkPrompt) {
        // The confirm button is enabled only once a controller exists, since startRecording
        // otherwise does nothing.
        CapturePrompt(
            "暗屏取证",
            "暗屏期间录像会继续，双击屏幕可恢复录像画面。",
            "开始取证",
            {
                showDarkPrompt = false
                startRecording(true)
            },
            { showDarkPrompt = false },
            "取消",
            cameraController != null,
        )
    } else if (current is VideoState.RecordingVideo && showDarkHint && !current.dark) {
        // Shown only while not already dark; confirming persists the skip flag only when the box
        // was checked, then turns dark mode on.
        CapturePrompt(
            "暗屏取证",
            "暗屏期间录像会继续，双击屏幕可恢复录像画面。",
            "我知道了",
            {
                showDarkHint = false
                if (dontShowDarkHintAgain) {
                    skipDarkHint = true
                    // apply writes asynchronously; the in-memory skipDarkHint is updated first, so
                    // the skip takes effect immediately.
                    preferences.edit().putBoolean("skip_dark_hint", true).apply()
                }
                viewModel.setDark(true)
            },
        ) {
            // Marked as a checkbox role so accessibility services announce the toggle state of
            // this row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = dontShowDarkHintAgain,
                        role = Role.Checkbox,
                        onValueChange = { dontShowDarkHintAgain = it },
                    )
                    .padding(vertical = 8.dp),
            ) {
                CaptureText(if (dontShowDarkHintAgain) "☑ 不再提示" else "☐ 不再提示")
            }
        }
    }
}

/**
 * The double-tap window that ends dark mode.
 */
private const val VIDEO_DARK_DOUBLE_TAP_MILLIS = 300L
/**
 * The target spacing between starts of location attempts.
 */
private const val VIDEO_LOCATION_INTERVAL_MILLIS = 10_000L
/**
 * Bounds both a single location fix and a reverse-geocode lookup on newer platforms.
 */
private const val VIDEO_LOCATION_TIMEOUT_MILLIS = 8_000L

/**
 * Shows one status line and a re-locate button, or just "no location" when location is off.
 */
@Composable
private fun VideoLocationControls(
    enabled: Boolean,
    reading: VideoLocationReading,
    point: GeoPoint?,
    address: String?,
    onRefresh: () -> Unit,
) {
    if (!enabled) {
        CaptureText("未记录位置")
        return
    }
    // Prefers the address; otherwise coordinates are printed to five decimals with Locale.ROOT so
    // the decimal point is a dot in every locale, e.g. 31.230416 becomes 31.23042.
    val place = address ?: point?.let { String.format(Locale.ROOT, "%.5f，%.5f", it.latitude, it.longitude) }
    // Searching outranks failure, which outranks a plain result, and the last known place is kept
    // in both the searching and failed text.
    val text = when {
        reading.searching -> if (place == null) "正在定位…" else "正在定位… 上次位置 $place"
        reading.failed -> if (place == null) "暂未取得有效位置" else "定位刷新失败，保留上次位置 $place"
        place != null -> "已定位 $place"
        else -> "未记录位置"
    }
    CaptureText(text)
    CaptureAction("重新定位", onRefresh, primary = false)
}

/**
 * Returns the first address line for the point, or null when no geocoder exists, a lookup fails,
 * it times out or there are no results.
 */
private suspend fun resolveVideoAddress(context: Context, point: GeoPoint): String? {
    if (!Geocoder.isPresent()) return null
    return try {
        val geocoder = Geocoder(context, Locale.getDefault())
        // On newer platforms the listener-based call is wrapped in a cancellable coroutine and
        // bounded by the timeout; older platforms use the blocking call on the IO dispatcher, with
        // no timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            withTimeoutOrNull(VIDEO_LOCATION_TIMEOUT_MILLIS) {
                suspendCancellableCoroutine<String?> { continuation ->
                    geocoder.getFromLocation(
                        point.latitude,
                        point.longitude,
                        1,
                        object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                // The listener calls either onGeocode or onError, so the
                                // continuation is resumed exactly once.
                                continuation.resume(addresses.firstOrNull()?.getAddressLine(0))
                            }

                            override fun onError(errorMessage: String?) {
                                continuation.resume(null)
                            }
                        },
                    )
                }
            }
        } else {
            withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(point.latitude, point.longitude, 1)
                    ?.firstOrNull()
                    ?.getAddressLine(0)
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing cancellation lets produceState cancel this lookup when the point changes; any
        // other exception just means no address.
        throw e
    } catch (e: Exception) {
        null
    }
}
