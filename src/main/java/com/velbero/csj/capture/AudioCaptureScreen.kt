/*
 * Shows the audio evidence capture flow as a Compose screen driven by an AudioCaptureViewModel
 * whose state decides which page, status line or prompt is drawn. Lifecycle events, a screen-off
 * broadcast and permission results feed back into the view model through enterForeground and
 * leaveForeground. Permission flags are re-read into local state after each grant request and on
 * every start or resume. Terminal states are turned into navigation callbacks by a keyed effect.
 * Recording also keeps the screen awake and can switch to a black double-tap overlay.
 * AudioInputMeter turns a peak sample amplitude into a 12-bar level.
 */
package com.velbero.csj.capture

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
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
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.EvidenceStorageAccess
import kotlin.math.ceil
import kotlin.math.log10

/**
 * Hosts the whole audio capture page for one account, where the caller supplies navigation
 * callbacks for review, exit and business failure, plus onDarkModeChanged, which is told when the
 * black recording overlay starts and stops.
 */
@Suppress(
    "CyclomaticComplexMethod",
    "LongMethod",
    "LongParameterList",
)
@Composable
fun AudioCaptureScreen(
    accountId: String,
    repository: EvidenceRepository,
    allowSimulatedEnvironment: Boolean,
    onDarkModeChanged: (Boolean) -> Unit,
    onReview: (String) -> Unit,
    onExit: () -> Unit,
    onBusinessFailure: (String) -> Unit,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val owner = LocalLifecycleOwner.current
    // Keying by account id gives each account its own view model instance, and the factory runs
    // only when no instance exists for that key. The audioGranted lambda re-reads the microphone
    // grant each time it is invoked instead of capturing a snapshot.
    val viewModel = viewModel<AudioCaptureViewModel>(
        key = "audio:$accountId",
        factory = viewModelFactory {
            initializer {
                AudioCaptureViewModel(
                    accountId = accountId,
                    repository = repository,
                    platformChecks = PlatformChecks(applicationContext),
                    audioGranted = {
                        CapturePermissions.read(applicationContext).audioGranted
                    },
                    allowSimulatedEnvironment = allowSimulatedEnvironment,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background are seen on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on context so a new context re-reads the grants; the launchers and the lifecycle
    // observer below also overwrite this value.
    var permissions by remember(context) { mutableStateOf(CapturePermissions.read(context)) }
    // Plain remember, so a settings error message is dropped on configuration change while the two
    // flags below survive it.
    var settingsFailure by remember { mutableStateOf<String?>(null) }
    // Defaults to true, so a position is attempted whenever location permission exists until the
    // user taps to skip it.
    var locationDecision by rememberSaveable { mutableStateOf(true) }
    var showDarkPrompt by rememberSaveable { mutableStateOf(false) }
    // Lets the navigation effect below call the newest callbacks without being restarted when the
    // caller passes new lambdas.
    val nextEvidence by rememberUpdatedState(onReview)
    val nextExit by rememberUpdatedState(onExit)
    val nextFailure by rememberUpdatedState(onBusinessFailure)
    // Used for the microphone and for a runtime storage permission, and the callback ignores the
    // returned boolean and re-reads every grant instead.
    val audioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        permissions = CapturePermissions.read(context)
        // The result can arrive while the screen is not yet visible, so foreground work is resumed
        // only from STARTED onward.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            viewModel.enterForeground()
        }
    }
    // Only the optional location request uses this launcher, and it handles results the same way
    // as the single-permission one.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        permissions = CapturePermissions.read(context)
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            viewModel.enterForeground()
        }
    }

    // Restarted when the owner or view model changes, and disposal always calls leaveForeground,
    // so leaving composition ends foreground work just as ON_STOP does.
    DisposableEffect(owner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Both START and RESUME refresh grants and call enterForeground, so it runs on
                // each of them, including after returning from system settings.
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
                    permissions = CapturePermissions.read(context)
                    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        viewModel.enterForeground()
                    }
                }
                // ON_PAUSE is ignored, so only a full stop leaves foreground.
                Lifecycle.Event.ON_STOP -> viewModel.leaveForeground()
                else -> Unit
            }
        }
        // Turning the screen off leaves foreground through this receiver, separately from
        // lifecycle events.
        val screenOff = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                viewModel.leaveForeground()
            }
        }
        // Registered on the application context with RECEIVER_NOT_EXPORTED, and ACTION_SCREEN_OFF
        // is a system broadcast that is still delivered.
        ContextCompat.registerReceiver(
            applicationContext,
            screenOff,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        owner.lifecycle.addObserver(observer)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // runCatching discards it.
            runCatching { applicationContext.unregisterReceiver(screenOff) }
            viewModel.leaveForeground()
        }
    }
    // Only terminal states trigger navigation; everything else keys the effect with null.
    val result = when (val current = state) {
        is AudioState.Review, is AudioState.Rejected, AudioState.Exit -> current
        else -> null
    }
    // A terminal value fires its callback once, and when the key changes back to null the else
    // branch does nothing.
    LaunchedEffect(result) {
        when (result) {
            is AudioState.Review -> nextEvidence(result.evidenceId)
            is AudioState.Rejected -> nextFailure(result.message)
            AudioState.Exit -> nextExit()
            else -> Unit
        }
    }

    // interceptBack returning true means the view model consumed the back press; otherwise the
    // screen exits. System back, the top 返回 button and 返回首页 all share this path.
    val handleBack = { if (!viewModel.interceptBack()) onExit() }
    BackHandler(onBack = handleBack)
    val view = LocalView.current
    // Non-null only in the Recording state, which is also the only state that counts as a blocking
    // operation.
    val recording = state as? AudioState.Recording
    val blockingOperation = recording != null
    // The stop confirmation turns dark off, so the confirm prompt is drawn over the normal page
    // rather than hidden behind the black overlay.
    val dark = recording?.dark == true && !recording.confirmStop
    if (dark) {
        // The effect exists only while dark is true, so entering dark reports true and leaving it,
        // or leaving composition, disposes the effect and reports false.
        DisposableEffect(onDarkModeChanged) {
            onDarkModeChanged(true)
            onDispose {
                onDarkModeChanged(false)
            }
        }
    }
    // Only a blocking operation writes keepScreenOn, and only then is the saved previous value
    // written back on dispose.
    DisposableEffect(blockingOperation, view) {
        val previousKeepScreenOn = view.keepScreenOn
        if (blockingOperation) {
            view.keepScreenOn = true
        }
        onDispose {
            if (blockingOperation) {
                view.keepScreenOn = previousKeepScreenOn
            }
        }
    }
    // Both the grant and the user's choice are required, so without permission no location is
    // attempted whatever locationDecision holds.
    val shouldLocate = permissions.location && locationDecision

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CaptureBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The black overlay replaces the whole page, and only a double tap leaves dark mode.
        if (dark) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black)
                    .pointerInput(viewModel) {
                        detectTapGestures(onDoubleTap = { viewModel.setDark(false) })
                    }
                    .semantics {
                        contentDescription = "暗屏录音中，双击恢复录音页面"
                    },
            )
        } else {
            // The width is capped at 720dp and the content scrolls, so long result lists fit on
            // small and large screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CaptureAction("返回", handleBack, primary = false)
                BasicText(
                    text = "录音取证",
                    style = TextStyle(
                        color = CaptureInk,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                when (val current = state) {
                    AudioState.Permissions -> {
                        CaptureText("录音需要麦克风和共享存储权限。原件及时间戳文件保存在本机。")
                        if (!permissions.microphone) {
                            CaptureAction("授权麦克风", {
                                audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                            })
                        }
                        if (!permissions.storage) {
                            CaptureAction("授权共享存储", {
                                // A null runtime permission means storage access has no runtime
                                // grant, so the settings intents are tried instead. A failure
                                // message is kept only when none of them could be opened, and
                                // success clears it.
                                val permission = EvidenceStorageAccess.runtimePermission
                                if (permission != null) {
                                    audioPermission.launch(permission)
                                } else {
                                    settingsFailure = if (
                                        openSettings(
                                            context,
                                            EvidenceStorageAccess.settingsIntents(context),
                                        )
                                    ) {
                                        null
                                    } else {
                                        "无法打开共享存储授权设置。"
                                    }
                                }
                            })
                        }
                        CaptureAction("打开应用设置", {
                            val uri = Uri.fromParts("package", context.packageName, null)
                            settingsFailure = if (
                                openSettings(
                                    context,
                                    listOf(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)),
                                )
                            ) {
                                null
                            } else {
                                "无法打开应用设置。"
                            }
                        }, primary = false)
                        settingsFailure?.let { CaptureStatus(it) }
                    }
                    AudioState.Checking -> CaptureStatus("正在检查设备环境…")
                    is AudioState.Environment -> {
                        EnvironmentResults(current.checked)
                        // Start and the location offer appear only when the check allows capture;
                        // re-checking is always offered.
                        if (current.checked.canCapture) {
                            if (permissions.location) {
                                CaptureText("已授权定位，可在开始录音前跳过。")
                            } else {
                                CaptureText("可授权定位，也可直接开始取证。")
                                CaptureAction("授权定位（可选）", {
                                    permissionLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                        ),
                                    )
                                }, primary = false)
                            }
                            CaptureAction("开始取证", { viewModel.openStandby() })
                        }
                        // false asks for the real device check and true for the simulated one. The
                        // simulated option shows only when the caller allows it and the current
                        // result is not already simulated.
                        CaptureAction("重新检测设备环境", { viewModel.checkEnvironment(false) }, primary = false)
                        if (allowSimulatedEnvironment && !current.checked.simulated) {
                            CaptureAction("使用 Mock 测试环境（模拟）", {
                                viewModel.checkEnvironment(true)
                            }, primary = false)
                        }
                    }
                    is AudioState.Ready -> {
                        if (current.simulated) CaptureText("Mock 测试环境（模拟）")
                        CaptureText(
                            if (shouldLocate) "开始录音时尝试记录位置。" else "位置未记录",
                        )
                        // The skip toggle is shown only with location permission, since without it
                        // shouldLocate is false anyway.
                        if (permissions.location) {
                            CaptureAction(
                                label = if (locationDecision) "跳过定位" else "记录位置",
                                onClick = { locationDecision = !locationDecision },
                                primary = false,
                            )
                        }
                        current.problem?.let { CaptureStatus(it) }
                        CaptureAction("开始录音", {
                            viewModel.start(dark = false, attemptLocation = shouldLocate)
                        })
                        // Dark capture from Ready first asks through the prompt below, while
                        // during Recording dark is switched on directly.
                        CaptureAction("暗屏取证", { showDarkPrompt = true }, primary = false)
                    }
                    AudioState.Preparing -> CaptureStatus("正在准备录音…")
                    is AudioState.Recording -> {
                        CaptureStatus("● 正在录音")
                        BasicText(
                            text = captureElapsed(current.elapsedMillis),
                            style = TextStyle(
                                color = CaptureInk,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        AudioInputMeter(current.peak)
                        CaptureText(if (current.locationRecorded) "位置已记录" else "位置未记录")
                        CaptureAction("结束录音", { viewModel.requestManualStop() })
                        CaptureAction("暗屏取证", { viewModel.setDark(true) }, primary = false)
                    }
                    is AudioState.Finalizing -> CaptureStatus(current.message)
                    AudioState.Requesting -> CaptureStatus("正在申请时间戳…")
                    is AudioState.Retry -> CaptureStatus("录音已保存至本机")
                    is AudioState.Failed -> {
                        CaptureStatus(current.message)
                        CaptureAction("返回首页", handleBack)
                    }
                    is AudioState.Review -> CaptureStatus("时间戳已申请，正在打开录音确认…")
                    is AudioState.Rejected -> CaptureStatus(current.message)
                    is AudioState.EnvironmentChanged -> Unit
                    AudioState.Exit -> Unit
                }
            }
        }
    }

    // These prompts are drawn after the Box so they overlay the page, and the else-if chain shows
    // at most one: retry, then environment change, then stop confirmation, then the dark-start
    // prompt.
    val current = state
    if (current is AudioState.Retry) {
        CaptureNetworkRetryPrompt(
            mediaName = "录音",
            window = current.window,
            onRetry = viewModel::retryNow,
            onCancel = viewModel::cancelRetry,
        )
    } else if (current is AudioState.EnvironmentChanged) {
        // The note about stopping and cleaning temporary files stays until cleanup finishes, and
        // the confirm button is disabled until then.
        val message = if (current.cleanupFinished) {
            current.reason
        } else {
            "${current.reason}。正在停止录音并清理暂存文件…"
        }
        CapturePrompt(
            title = "取证环境已变化",
            message = message,
            confirm = "确定",
            onConfirm = viewModel::acknowledgeEnvironmentChange,
            confirmEnabled = current.cleanupFinished,
        )
    } else if (recording?.confirmStop == true) {
        // Confirming finishes the recording and moves toward the timestamp request, while
        // dismissing goes back to recording.
        CapturePrompt(
            title = "结束录音？",
            message = "结束后将为本次录音申请免费时间戳。",
            confirm = "结束并预览",
            onConfirm = viewModel::finishRecording,
            onContinue = viewModel::continueRecording,
            continueLabel = "继续录音",
        )
    } else if (current is AudioState.Ready && showDarkPrompt) {
        // The flag is cleared before start, so the prompt is gone even if the state stays Ready
        // for a moment.
        CapturePrompt(
            title = "开始暗屏取证？",
            message = "录音开始后会进入暗屏，双击可恢复录音页面。",
            confirm = "开始暗屏录音",
            onConfirm = {
                showDarkPrompt = false
                viewModel.start(dark = true, attemptLocation = shouldLocate)
            },
            onContinue = { showDarkPrompt = false },
            continueLabel = "取消",
        )
    }
}

/**
 * Draws 12 equal bars in which the first level bars are filled, exposed to accessibility as a
 * progress value.
 */
@Composable
private fun AudioInputMeter(peak: Int) {
    // Maps the peak amplitude onto 12 bars over a -54 dB..0 dB range.
    val level = if (peak == 0) {
        0
    } else {
        // 32768 is full scale for 16-bit samples. A peak of 16384 gives 20·log10(0.5) ≈ -6.02 dB.
        val decibels = 20.0 * log10(peak / 32768.0)
        val normalized = ((decibels + 54.0) / 54.0) * 12
        // Continuing the example, (−6.02 + 54) / 54 × 12 ≈ 10.66, which rounds up to 11 bars. Full
        // scale gives exactly 12. Any nonzero peak quieter than -54 dB, such as 1 at about -90 dB,
        // is lifted to one bar, and larger peaks are capped at 12.
        ceil(normalized).toInt().coerceIn(1, 12)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .semantics {
                contentDescription = "麦克风实时音量"
                // Eleven steps between 0 and 12 make the whole numbers 0 through 12 the only
                // reported values.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    level.toFloat(),
                    0f..12f,
                    11,
                )
            },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A bar is filled when its index is below level, so level 0 leaves every bar in the light
        // colour.
        repeat(12) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(18.dp)
                    .background(
                        if (index < level) Color(0xFF164BB4) else Color(0xFFE3E9F4),
                        RoundedCornerShape(3.dp),
                    ),
            )
        }
    }
}
