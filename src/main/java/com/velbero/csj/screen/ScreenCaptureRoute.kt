/*
 * The screen-recording route. Before a recording it shows the vendor notice and help, the
 * permission state and the options; starting runs RequestScreenConsent, and the consent result goes
 * to startScreenRecording, which starts ScreenRecordingService. While the service records, the
 * WeChat check runs as a WechatVerificationTask and the verification gate decides whether WeChat
 * may be opened. A finished recording goes to ScreenCapturePreview; a failed one shows its
 * message. Leaving a finished or failed recording clears the service's result and the session.
 */
package com.velbero.csj.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velbero.csj.BuildConfig
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.capture.screen.ScreenVerificationStatus
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.EvidenceStorageAccess
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.MockScreenAppVerifier

import kotlinx.coroutines.launch

/**
 * The page follows the service's state and verification flows rather than local state. So after
 * leaving with the background option the route shows the running recording again when it is
 * re-entered.
 */
@Composable
fun ScreenCaptureRoute(
    accountId: String,
    repository: EvidenceRepository,
    mockLog: MockRequestLog,
    onOpenDetail: (String) -> Unit,
    onBack: () -> Unit,
    onTsaExhausted: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val platform = remember(app) { PlatformChecks(app) }
    val verifier = remember(app, mockLog) { MockScreenAppVerifier(app, mockLog) }
    val state = ScreenRecordingService.state.collectAsStateWithLifecycle()
    val verification by ScreenRecordingService.verification.collectAsStateWithLifecycle()
    // busy, stopPrompt and message live only in memory, while the options below are saveable and
    // survive activity recreation. busy is set at the start tap, is cleared here when consent is
    // denied, and is also handed to the start work.
    val busy = remember { mutableStateOf(false) }
    val stopPrompt = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val microphone = rememberSaveable { mutableStateOf(false) }
    val location = rememberSaveable { mutableStateOf(true) }
    val remark = rememberSaveable { mutableStateOf("") }
    // The debug scenario switch; with it on the service does not enforce the recording
    // environment.
    val mockEnvironment = rememberSaveable { mutableStateOf(false) }
    // A snapshot of grants, read again after each permission request and on every resume.
    var permissions by remember { mutableStateOf(screenPermissions(context)) }

    // A null vendor means no vendor notice and no countdown. The build values never change, so no
    // keys are needed.
    val vendor = remember { screenRecordingVendor(Build.BRAND, Build.MANUFACTURER, Build.VERSION.SDK_INT) }
    val notices = remember(app) { app.getSharedPreferences("screen_recording", Context.MODE_PRIVATE) }
    // The close time of the vendor notice while it is shown; the countdown runs only the first
    // time.
    var noticeCloseAt by rememberSaveable {
        // Computed only for a known vendor while no recording is under way. The close time is on
        // the elapsedRealtime clock, which counts from boot, so a saved deadline stays comparable
        // after recreation.
        mutableStateOf(
            vendor?.takeIf { state.value == ScreenRecordingState.Idle }?.let {
                screenVendorNoticeCloseAt(notices.getBoolean(NOTICE_SHOWN, false), SystemClock.elapsedRealtime())
            },
        )
    }
    var help by rememberSaveable { mutableStateOf(false) }

    // All flags are read again instead of trusting the result map. This also picks up grants that
    // do not appear in the request.
    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions = screenPermissions(context) }
    val consentRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val consent = result.data
        // Recording starts only with RESULT_OK and consent data. A cancel or empty data shows the
        // refusal and frees the start button.
        if (result.resultCode == Activity.RESULT_OK && consent != null) {
            // rememberCoroutineScope cancels this work when the route leaves composition.
            scope.launch {
                startScreenRecording(
                    app, context, lifecycle, consent, accountId, message, microphone, repository,
                    mockEnvironment, location, remark, busy,
                )
            }
        } else {
            message.value = "未同意屏幕共享，录屏未开始"
            busy.value = false
        }
    }
    // Grants changed in system settings are read again when the page resumes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissions = screenPermissions(context)
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    // State and busy go in as State holders, so one remembered callback always sees their current
    // values; it is rebuilt only when onBack changes.
    BackHandler(onBack = remember(onBack) { BackCallback(onBack, state, busy, stopPrompt) })

    when (val current = state.value) {
        is ScreenRecordingState.Finished -> {
            // The full preview needs the session held for this same capture. Without a session, or
            // with one for another capture, only a plain notice with a back action is shown.
            val session = ScreenSessionOwner.current
            if (session != null && session.captureId == current.capture.id) {
                // Each exit from the preview goes through the clear-and-exit path, so the service
                // result and the session are dropped first.
                ScreenCapturePreview(
                    result = current,
                    session = session,
                    repository = repository,
                    platform = platform,
                    onClose = ClearAndExitCallback(onBack),
                    onRetryExhausted = ClearAndExitRouteCallback(onTsaExhausted),
                    onReview = { id -> clearAndExit { onOpenDetail(id) } },
                )
            } else {
                ScreenPage("录屏取证已结束") {
                    BasicText("录屏已保存在本机，可从首页待处理录屏继续。")
                    ScreenAction("返回", onClick = ClearAndExitCallback(onBack))
                }
            }
        }
        is ScreenRecordingState.Failed -> ScreenPage("录屏取证已结束") {
            BasicText(current.message)
            ScreenAction("返回", onClick = ClearAndExitCallback(onBack))
        }
        ScreenRecordingState.Idle -> ScreenPage("录屏取证") {
            ScreenAction("返回", enabled = !busy.value, onClick = BackCallback(onBack, state, busy, stopPrompt))
            ScreenAction("录屏帮助") { help = true }
            message.value?.let { BasicText(it) }
            // Only what the chosen options need is asked for. With the microphone off, location on
            // but not granted, and notifications granted, only ACCESS_FINE_LOCATION is requested.
            // Storage is listed only where it has a runtime permission.
            val missing = buildList {
                if (!permissions.storage) EvidenceStorageAccess.runtimePermission?.let(::add)
                if (microphone.value && !permissions.microphone) add(Manifest.permission.RECORD_AUDIO)
                if (location.value && !permissions.location) add(Manifest.permission.ACCESS_FINE_LOCATION)
                if (!permissions.notifications) add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (missing.isNotEmpty()) ScreenAction("授权所需权限") { permissionRequest.launch(missing.toTypedArray()) }
            // Storage without a runtime permission is granted through system settings; openFirst
            // returns null on success, which clears the message.
            if (!permissions.storage && EvidenceStorageAccess.runtimePermission == null) {
                ScreenAction("授权共享存储") { message.value = context.openFirst(EvidenceStorageAccess.settingsIntents(context)) }
            }
            // The overlay grant exists only as a system settings screen for this package.
            if (!permissions.overlay) {
                ScreenAction("授权悬浮窗") {
                    message.value = context.openFirst(
                        listOf(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", context.packageName, null))),
                    )
                }
            }
            ScreenAction(if (microphone.value) "麦克风：开" else "麦克风：关") { microphone.value = !microphone.value }
            ScreenAction(if (location.value) "证书定位：开" else "证书定位：关") { location.value = !location.value }
            if (BuildConfig.DEBUG) {
                ScreenAction(if (mockEnvironment.value) "Mock 测试环境：开" else "Mock 测试环境：关") {
                    mockEnvironment.value = !mockEnvironment.value
                }
            }
            BasicText("备注（用作录屏文件名）")
            BasicTextField(
                remark.value,
                { remark.value = it },
                Modifier.fillMaxWidth().background(Color(0xFFF2F4F7)).padding(12.dp),
                singleLine = true,
            )
            // Location and notifications do not block the start; storage, overlay and, when
            // switched on, the microphone do. With the microphone on but not granted the button is
            // disabled.
            ScreenAction(
                text = if (busy.value) "正在准备录屏…" else "开始录屏",
                enabled = !busy.value && permissions.storage && permissions.overlay &&
                    (!microphone.value || permissions.microphone),
            ) {
                // busy goes up before the work is launched, so a second tap or back does nothing
                // meanwhile.
                busy.value = true
                message.value = null
                // RequestScreenConsent receives the consent launcher, so the system consent is
                // asked from that work and its result comes back through consentRequest above.
                scope.launch(block = RequestScreenConsent(context, consentRequest, app, platform, mockEnvironment, message, busy))
            }
        }
        else -> ScreenPage("录屏取证") {
            // Verification and WeChat actions need both a running recording and a capture id.
            // While starting or finalizing only the status lines show.
            val captureId = verification.captureId
            BasicText(
                when (current) {
                    is ScreenRecordingState.Recording -> "录屏计时 ${screenTime(current.elapsedMillis)}"
                    ScreenRecordingState.Finalizing -> "正在保存录屏…"
                    else -> "正在启动录屏…"
                },
            )
            BasicText(verificationLabel(verification.status))
            if (current is ScreenRecordingState.Recording && captureId != null) {
                // The check button disappears after a pass and is disabled while busy, while a
                // check runs or once verification is closed.
                if (verification.status != ScreenVerificationStatus.PASSED) {
                    ScreenAction(
                        "微信验真",
                        enabled = !busy.value && !verification.closed && verification.status != ScreenVerificationStatus.CHECKING,
                    ) {
                        // A null attempt means the service declined to start a check; busy then
                        // stays false and nothing runs.
                        ScreenRecordingService.beginWechatVerification(captureId)?.let { attempt ->
                            busy.value = true
                            scope.launch(block = WechatVerificationTask(app, attempt, verifier, busy))
                        }
                    }
                }
                // The enabled flag reflects the gate at composition time only.
                ScreenAction("开始取证", enabled = ScreenRecordingService.canOpenWechat(captureId)) {
                    // The gate is asked again at the tap, so a check that closed meanwhile opens
                    // nothing.
                    if (ScreenRecordingService.canOpenWechat(captureId)) {
                        // No intent means nothing is opened. NEW_TASK is added for the launch from
                        // this context.
                        verifier.launchWechatIntent()?.let {
                            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
                ScreenAction("结束录制") { ScreenRecordingService.stop(context, captureId) }
            }
        }
    }

    // Shown by back while the recording is starting or running.
    if (stopPrompt.value) {
        Dialog(onDismissRequest = { stopPrompt.value = false }) {
            Column(
                Modifier.background(Color.White).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BasicText("录屏仍在进行")
                ScreenAction("结束录制") {
                    stopPrompt.value = false
                    // The capture id can still be null here, because the prompt also appears while
                    // starting.
                    ScreenRecordingService.stop(context, verification.captureId)
                }
                ScreenAction("后台继续录制") {
                    stopPrompt.value = false
                    // Leaves without stopping, so the service keeps recording.
                    onBack()
                }
                ScreenAction("留在录屏页") { stopPrompt.value = false }
            }
        }
    }
    // Copied to a local so the delegated var can be null-checked and smart-cast.
    val closeAt = noticeCloseAt
    // The help dialog hides the notice. While noticeCloseAt is still set, closing help brings the
    // notice back, and help is told so via returnToNotice.
    if (vendor != null && closeAt != null && !help) {
        // Closing stores NOTICE_SHOWN, so later visits compute the close time with the shown flag
        // set, and it clears the close time so the notice stays away.
        ScreenVendorNoticeDialog(
            vendor = vendor,
            closeAtElapsedMillis = closeAt,
            onTutorial = { help = true },
            onClose = {
                notices.edit().putBoolean(NOTICE_SHOWN, true).apply()
                noticeCloseAt = null
            },
        )
    }
    if (help) {
        ScreenRecordingHelpDialog(vendor, returnToNotice = noticeCloseAt != null, onClose = { help = false })
    }
}

/**
 * Fine or coarse location counts as granted. Notifications count as granted below Android 13,
 * which has no runtime notification permission.
 */
private fun screenPermissions(context: Context) = ScreenPermissions(
    storage = EvidenceStorageAccess.isGranted(context),
    overlay = Settings.canDrawOverlays(context),
    microphone = context.granted(Manifest.permission.RECORD_AUDIO),
    location = context.granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
        context.granted(Manifest.permission.ACCESS_COARSE_LOCATION),
    notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.granted(Manifest.permission.POST_NOTIFICATIONS),
)

/** Opens the first settings screen that exists; returns a message when none could be opened. */
private fun Context.openFirst(intents: List<Intent>): String? {
    // Tries the intents in order and stops at the first one that starts. A RuntimeException such
    // as a missing activity moves on to the next; an empty list goes straight to the message.
    intents.forEach { intent ->
        try {
            startActivity(intent)
            return null
        } catch (_: RuntimeException) {
        }
    }
    return "无法打开系统授权设置"
}

/**
 * An exhaustive when over the enum, so a new status does not compile until it gets a label.
 */
private fun verificationLabel(status: ScreenVerificationStatus): String = when (status) {
    ScreenVerificationStatus.REQUIRED -> "尚未完成微信验真"
    ScreenVerificationStatus.CHECKING -> "正在验真微信…"
    ScreenVerificationStatus.PASSED -> "微信验真通过，可开始取证"
    ScreenVerificationStatus.NOT_INSTALLED -> "未安装微信"
    ScreenVerificationStatus.NETWORK_UNAVAILABLE -> "网络不可用，请联网后重新验真"
    ScreenVerificationStatus.SIGNATURE_UNAVAILABLE -> "暂时无法读取微信签名或启动信息，请重试"
    ScreenVerificationStatus.SIGNATURE_MISMATCH -> "微信签名不匹配，验真失败"
}

/**
 * Key in the screen_recording preferences that marks the vendor notice as closed once.
 */
private const val NOTICE_SHOWN = "vendor_notice_shown"
