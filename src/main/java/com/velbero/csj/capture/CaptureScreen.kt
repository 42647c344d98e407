/*
 * Drives the photo-capture flow for one account. CaptureScreen builds a CaptureViewModel, collects
 * its state and location flows, and draws one UI branch for each CaptureState. The Review and Exit
 * states become navigation callbacks through LaunchedEffect. Permission state is kept locally,
 * re-read after every permission result and on each ON_RESUME, then pushed to the view model
 * through refreshPermissions. CaptureCamera owns the camera controller and the lens and flash
 * choices, and passes the controller to takePhoto. The small CaptureAction, CaptureText,
 * CaptureStatus and CapturePrompt composables give shared styling, and openSettings tries settings
 * intents in order.
 */
package com.velbero.csj.capture

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velbero.csj.capture.device.CameraController
import com.velbero.csj.capture.device.CameraPreview
import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PhotoFlashMode
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.EvidenceStorageAccess
import java.util.Locale

val CaptureBackground = Color(0xFFF6F8FC)
val CaptureInk = Color(0xFF172640)
private val CaptureBlue = Color(0xFF164BB4)
/**
 * Navigates only through its callbacks. onReview gets the evidence id once the state becomes
 * Review. onExit covers a plain exit and the back path. onBusinessFailure gets an Exit message and
 * defaults to onExit, so callers that pass nothing just leave.
 */
@Composable
fun CaptureScreen(
    accountId: String,
    repository: EvidenceRepository,
    allowSimulatedEnvironment: Boolean,
    onReview: (String) -> Unit,
    onExit: () -> Unit,
    onBusinessFailure: (String) -> Unit = { onExit() },
    resumeEvidenceId: String? = null
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // The key includes accountId and resumeEvidenceId, so a different account or resumed evidence
    // gets a fresh view model instead of the one already stored for this owner. Each permission
    // lambda re-reads on every call, so the view model sees current grants rather than values
    // captured at construction.
    val viewModel: CaptureViewModel = viewModel(
        key = "capture:$accountId:$resumeEvidenceId",
        factory = viewModelFactory {
            initializer {
                // Everything here reads applicationContext, not the composition context, so the
                // view model, which outlives recompositions, holds no activity context.
                CaptureViewModel(
                    accountId,
                    repository,
                    PlatformChecks(applicationContext),
                    {
                        CapturePermissions.read(applicationContext).requiredGranted
                    },
                    { EvidenceStorageAccess.isGranted(applicationContext) },
                    {
                        CapturePermissions.read(applicationContext).location
                    },
                    allowSimulatedEnvironment,
                    resumeEvidenceId
                )
            }
        }
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val photoLocation by viewModel.location.collectAsStateWithLifecycle()
    // Keyed on context, so a new context re-reads the permissions. Otherwise this snapshot changes
    // only through syncPermissions.
    var permissions by remember(context) { mutableStateOf(CapturePermissions.read(context)) }
    var storageMessage by remember { mutableStateOf<String?>(null) }
    // Updates the snapshot that decides which buttons appear, then asks the view model to
    // re-evaluate. Both launcher callbacks ignore the result and call this, so grant and denial
    // are both handled by re-reading the system state.
    val syncPermissions = {
        permissions = CapturePermissions.read(context)
        viewModel.refreshPermissions()
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { syncPermissions() }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { syncPermissions() }
    val cameraOpen = state is CaptureState.Camera
    // Keyed on cameraOpen and permissions.location. Entering the camera state, or gaining location
    // permission while in it, starts a fresh location fix. Leaving the camera reruns the effect
    // but does nothing.
    LaunchedEffect(cameraOpen, permissions.location) {
        if (cameraOpen) viewModel.refreshLocation()
    }
    // Re-reading on ON_RESUME picks up grants made in the system settings screens opened by
    // openSettings, which return no result to this screen. The observer is removed on dispose so
    // it stops calling syncPermissions once the screen is gone.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) syncPermissions()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val reviewId = (state as? CaptureState.Review)?.evidenceId
    // Keyed on the id, so onReview fires once per distinct evidence id rather than on every
    // recomposition. A null id does nothing.
    LaunchedEffect(reviewId) {
        if (reviewId != null) onReview(reviewId)
    }
    val exitState = state as? CaptureState.Exit
    // Keyed on the Exit state object. A non-null message means a business failure and goes to
    // onBusinessFailure. No message means a normal exit.
    LaunchedEffect(exitState) {
        if (exitState != null) {
            val message = exitState.message
            if (message == null) onExit() else onBusinessFailure(message)
        }
    }
    // Disables only the on-screen return button while a photo is taken, a timestamp is requested
    // or a retry is being ended. BackHandler is not gated by this flag, so system back still
    // reaches exitCapture.
    val cannotExit = state is CaptureState.TakingPhoto
            || state == CaptureState.Requesting
            || state == CaptureState.EndingRetry

    // interceptBack gets first say. Only when it returns false does the screen call leave and then
    // onExit, so the view model is told before navigation happens.
    val exitCapture = {
        if (!viewModel.interceptBack()) {
            viewModel.leave()
            onExit()
        }
    }
    BackHandler { exitCapture() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(CaptureBackground),
        contentAlignment = Alignment.TopCenter
    ) {
        // The preview takes 56% of the available height, clamped to 140–440dp. For example,
        // maxHeight 800dp gives 448dp, capped to 440dp, while 200dp gives 112dp, raised to 140dp.
        val previewHeight = (maxHeight * 0.56f).coerceIn(140.dp, 440.dp)
        // Caps the width at 720dp on wide screens. The column scrolls so the buttons stay
        // reachable when the preview and text exceed the height.
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CaptureAction("返回", exitCapture, enabled = !cannotExit, primary = false)
            BasicText("拍照取证", style = TextStyle(CaptureInk, 26.sp, FontWeight.Bold))
            when (val value = state) {
                is CaptureState.Permissions -> {
                    // Resuming only needs storage to read the existing photo. That is why the text
                    // asks for storage alone and the camera button below is hidden when
                    // resumePhoto is set.
                    CaptureText(
                        if (value.resumePhoto) {
                            "继续原申请需要读取本机照片，请授权共享存储。"
                        } else {
                            "拍照需要相机和共享存储权限。证据原件及凭证将写入 " +
                                "Documents/chuoshijian/evidence。"
                        }
                    )
                    if (!value.resumePhoto && !permissions.camera) {
                        CaptureAction("授权相机", { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) })
                    }
                    if (!permissions.storage) {
                        CaptureAction(
                            "授权共享存储",
                            {
                                // A runtime permission goes through the single-permission
                                // launcher; its callback only calls syncPermissions, so it serves
                                // any permission string. Without one, access must be granted in
                                // system settings, and a message appears only if none of the
                                // settings intents could start.
                                val permission = EvidenceStorageAccess.runtimePermission
                                if (permission != null) {
                                    cameraPermissionLauncher.launch(permission)
                                } else {
                                    storageMessage = if (openSettings(
                                            context,
                                            EvidenceStorageAccess.settingsIntents(context)
                                        )
                                    ) null else "当前设备无法打开共享存储授权设置。"
                                }
                            }
                        )
                    }
                    CaptureAction(
                        "打开应用设置",
                        {
                            // Opens this app's details page through a package: URI built from
                            // packageName. A failure reuses storageMessage to show its text.
                            val intents = buildList {
                                add(Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null)
                                ))
                            }
                            storageMessage = if (openSettings(context, intents)) {
                                null
                            } else {
                                "无法打开应用设置。"
                            }
                        },
                        primary = false
                    )
                    // storageMessage is shown only in this branch and stays until a later
                    // successful attempt sets it back to null.
                    storageMessage?.let { CaptureStatus(it) }
                }

                CaptureState.Checking -> CaptureStatus("正在检查设备环境…")
                is CaptureState.Environment -> {
                    // canCapture gates the optional location prompt and the start button.
                    // Re-checking stays available even when capture is blocked.
                    EnvironmentResults(value.checked, value.message)
                    if (value.checked.canCapture) {
                        if (permissions.location) {
                            CaptureText("已授权定位，拍摄时将尝试获取位置。")
                        } else {
                            CaptureText("位置未记录。定位为可选授权。")
                            CaptureAction(
                                "授权定位（可选）",
                                {
                                    locationPermissionLauncher.launch(
                                        arrayOf(
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                        )
                                    )
                                },
                                primary = false
                            )
                        }
                        CaptureAction("开始取证", viewModel::startCamera)
                    }
                    CaptureAction(
                        "重新检测设备环境",
                        { viewModel.checkEnvironment(false) },
                        primary = false
                    )
                    // The simulated check is offered only when the caller allows it and the
                    // current result is not already simulated.
                    if (allowSimulatedEnvironment && !value.checked.simulated) {
                        CaptureAction(
                            "使用 Mock 测试环境（模拟）",
                            { viewModel.checkEnvironment(true) },
                            primary = false
                        )
                    }
                }
                is CaptureState.Camera, is CaptureState.TakingPhoto -> {
                    // TakingPhoto shares this branch, so CaptureCamera stays in composition during
                    // the shot and keeps its remembered controller. The taking flag disables the
                    // shutter and switches.
                    val taking = value is CaptureState.TakingPhoto
                    CaptureCamera(
                        height = previewHeight,
                        simulated = when (value) {
                            is CaptureState.Camera -> value.checked.simulated
                            is CaptureState.TakingPhoto -> value.checked.simulated
                            else -> error("Expected a camera state")
                        },
                        taking = taking,
                        onShutter = viewModel::takePhoto
                    )
                    PhotoLocationControls(
                        granted = permissions.location,
                        state = photoLocation,
                        taking = taking,
                        onRefresh = viewModel::refreshLocation,
                        onAuthorize = {
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    )
                }
                CaptureState.Requesting -> CaptureStatus("正在申请时间戳…")
                is CaptureState.Retry -> Unit
                CaptureState.EndingRetry -> CaptureStatus("正在结束本次申请…")
                is CaptureState.RecoverMaterials -> {
                    CaptureStatus(value.message)
                    CaptureAction("立即重试", viewModel::retryNow)
                }
                is CaptureState.Failed -> {
                    CaptureStatus(value.message)
                    // Uses exitCapture, so ending after a failure follows the same interceptBack,
                    // leave and onExit path as the back button.
                    CaptureAction("结束本次拍照", exitCapture)
                }
                is CaptureState.Exit -> value.message?.let { CaptureStatus(it) }
                is CaptureState.Review -> CaptureStatus("时间戳已申请，正在打开证据确认…")
            }
        }
    }
    (state as? CaptureState.Retry)?.let { retry ->
        CaptureNetworkRetryPrompt("照片", retry.window, viewModel::retryNow, viewModel::cancelNetworkRetry)
    }
}
/**
 * Picks the summary in priority order: simulated, then canCapture, then any UNKNOWN result, then
 * blocked. For example, one BLOCKED and one UNKNOWN result with canCapture false shows the
 * could-not-complete text, not the not-eligible text. A line for each result follows with its
 * name, status and explanation.
 */
@Composable
fun EnvironmentResults(checked: CheckedEnvironment, message: String? = null) {
    message?.let { CaptureStatus(it) }
    CaptureStatus(
        when {
            checked.simulated -> "Mock 测试环境通过（模拟）"
            checked.canCapture -> "环境检测通过"
            checked.results.any { it.status == IntegrityStatus.UNKNOWN } -> "未能完成环境检测"
            else -> "设备环境不符合取证条件"
        }
    )
    checked.results.forEach { result ->
        val status = when (result.status) {
            IntegrityStatus.PASS -> "通过"
            IntegrityStatus.BLOCKED -> "未通过"
            IntegrityStatus.UNKNOWN -> "无法确认"
        }
        CaptureText("${result.name} · $status\n${result.explanation}")
    }
}
/**
 * The controller stays null until CameraPreview reports one. The shutter is enabled only when a
 * controller exists and no photo is being taken. Switching lens clears the controller and error,
 * so the starting message shows while the preview rebinds with the new front and flashMode values.
 */
@Composable
private fun CaptureCamera(
    height: Dp,
    simulated: Boolean,
    taking: Boolean,
    onShutter: (CameraController) -> Unit
) {
    var controller by remember { mutableStateOf<CameraController?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var front by remember { mutableStateOf(false) }
    var flashMode by remember { mutableStateOf(PhotoFlashMode.OFF) }
    if (simulated) CaptureText("Mock 测试环境（模拟）")
    CameraPreview(
        {
            // A non-null controller clears any earlier error. The error callback sets error
            // without clearing the controller.
            controller = it
            if (it != null) error = null
        },
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black),
        { error = it },
        front,
        flashMode
    )
    error?.let { CaptureStatus(it) }
    // The starting message shows only while there is neither a controller nor an error.
    if (controller == null && error == null) CaptureStatus("正在启动相机…")
    CaptureAction(
        if (taking) "正在拍摄…" else "拍照",
        { controller?.let(onShutter) },
        enabled = controller != null && !taking
    )
    controller?.let { active ->
        CaptureText(if (active.isFront) "当前镜头 前置" else "当前镜头 后置")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (active.canFlip) CaptureAction(
                    "切换镜头",
                    { front = !active.isFront; controller = null; error = null },
                    enabled = !taking,
                    primary = false
                ) else CaptureText("当前设备只有一个可用镜头")
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (active.hasFlash) CaptureAction(
                    "闪光灯：${flashMode.label}",
                    { flashMode = flashMode.next() },
                    enabled = !taking,
                    primary = false
                ) else CaptureText("当前镜头没有闪光灯")
            }
        }
    }
}

/**
 * Without permission it shows only the opt-in button and returns early, so no location text or
 * refresh button appears. Otherwise it describes the state and disables refresh while locating or
 * taking a photo.
 */
@Composable
private fun PhotoLocationControls(
    granted: Boolean,
    state: PhotoLocationState,
    taking: Boolean,
    onRefresh: () -> Unit,
    onAuthorize: () -> Unit
) {
    if (!granted) {
        CaptureText("位置未记录。定位为可选授权。")
        CaptureAction("授权定位（可选）", onAuthorize, enabled = !taking, primary = false)
        return
    }
    CaptureText(
        when (state) {
            PhotoLocationState.Idle -> "位置未记录"
            PhotoLocationState.Locating -> "正在定位…"
            PhotoLocationState.Unavailable -> "暂未取得有效位置，可继续拍照"
            is PhotoLocationState.Located ->
                "已定位（%.5f，%.5f）".format(
                    Locale.ROOT,
                    state.point.latitude,
                    state.point.longitude
                )
        }
    )
    CaptureAction(
        "重新定位",
        onRefresh,
        enabled = !taking && state != PhotoLocationState.Locating,
        primary = false
    )
}
/**
 * Draws a full-width button at least 48dp tall. The disabled colour overrides primary, and the
 * label is white only for an enabled primary button. clickable with enabled false ignores taps,
 * and Role.Button labels the box for accessibility services.
 */
@Composable
fun CaptureAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = true
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(
                if (!enabled) Color(0xFFE3E9F4)
                else if (primary) CaptureBlue else Color(0xFFE8F0FE)
            )
            .clickable(enabled = enabled, onClick = onClick, role = Role.Button)
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        BasicText(
            text = label,
            style = TextStyle(
                color = if (!primary || !enabled) CaptureInk else Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}
@Composable
fun CaptureText(text: String) {
    BasicText(text, style = TextStyle(CaptureInk, 15.sp, lineHeight = 22.sp))
}
/**
 * A polite live region lets screen readers announce status changes without interrupting current
 * speech.
 */
@Composable
fun CaptureStatus(text: String) {
    BasicText(
        text = text,
        modifier = Modifier.semantics {
            liveRegion = LiveRegionMode.Polite
        },
        style = TextStyle(CaptureInk, 16.sp, FontWeight.SemiBold, lineHeight = 24.sp)
    )
}
/**
 * Back and outside taps dismiss the dialog by default only when onContinue exists, and dismissing
 * calls onContinue. A prompt without onContinue can therefore only be left through confirm. The
 * option slot is drawn between the message and the confirm button.
 */
@Composable
fun CapturePrompt(
    title: String,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    onContinue: (() -> Unit)? = null,
    continueLabel: String = "继续取证",
    confirmEnabled: Boolean = true,
    dismissOnBackOrOutside: Boolean = onContinue != null,
    option: (@Composable () -> Unit)? = null
) {
    Dialog(
        onDismissRequest = { onContinue?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackOrOutside,
            dismissOnClickOutside = dismissOnBackOrOutside
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BasicText(title, style = TextStyle(CaptureInk, 20.sp, FontWeight.Bold))
            CaptureText(message)
            option?.invoke()
            CaptureAction(confirm, onConfirm, enabled = confirmEnabled)
            if (onContinue != null) {
                CaptureAction(continueLabel, onContinue, primary = false)
            }
        }
    }
}
/**
 * Truncates to whole seconds and formats hours, minutes and seconds. For example, 3_725_999 ms
 * gives 3725 s, which prints as 01:02:05. Hours above 99 print with more than two digits.
 */
fun captureElapsed(millis: Long): String {
    val seconds = millis / 1_000
    return "%02d:%02d:%02d".format(
        Locale.ROOT,
        seconds / 3_600,
        seconds / 60 % 60,
        seconds % 60
    )
}
/**
 * Tries the intents in order, and any stops at the first one that starts.
 * ActivityNotFoundException or SecurityException moves on to the next intent. Returns false when
 * none start or the list is empty.
 */
fun openSettings(context: Context, intents: List<Intent>): Boolean =
    intents.any {
        try {
            context.startActivity(it)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
