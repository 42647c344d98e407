/*
 * Renders the detail view of one evidence record and the controls that drive its save, timestamp,
 * payment, certificate and removal steps. EvidenceDetailScreen picks a record flow, either one
 * local record or the cloud list filtered by id. Screen recordings go to ScreenEvidenceDetail;
 * other records get their fields, an on-device original preview and IssuanceControls. Every button
 * calls a keyed EvidenceActions view model, and its ActionState disables buttons while work runs.
 * Back presses and the removal dialog share one confirmRemoval state through handleBack, while
 * helpers decode photo previews and certificate PDFs off the main thread and map status enums to
 * display labels.
 */
package com.velbero.csj.evidence

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.CloudStatus
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.OriginalStatus
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.UploadStatus
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

// While a timed capture is still pending, back asks for confirmation instead of leaving.
private fun handleBack(
    pendingTimedCapture: Boolean,
    onBack: () -> Unit,
    action: ActionState,
    confirmRemoval: MutableState<Boolean>,
) {
    // If action.working is true, a back press during a pending capture does nothing at all, so the
    // dialog cannot open mid-operation.
    if (pendingTimedCapture) {
        if (!action.working) confirmRemoval.value = true
    } else {
        onBack()
    }
}

@Composable
fun EvidenceDetailScreen(
    accountId: String,
    evidenceId: String,
    repository: EvidenceRepository,
    remoteOnly: Boolean,
    onBack: () -> Unit,
) {
    // The flow is remembered per key set so recomposition does not resubscribe; in remoteOnly mode
    // the cloud list is filtered to the matching id, giving null when the id is absent.
    val source = remember(accountId, evidenceId, repository, remoteOnly) {
        if (remoteOnly) {
            repository.observeCloud(accountId).map { records -> records.firstOrNull { it.id == evidenceId } }
        } else {
            repository.observeOne(accountId, evidenceId)
        }
    }
    // Starts as null, so the first frames show the loading text until the flow emits.
    val observed by source.collectAsStateWithLifecycle(initialValue = null)
    val record = observed
    // The key includes remoteOnly, so the local and cloud views of the same evidence get separate
    // EvidenceActions instances; the factory runs only when no instance exists for that key.
    val model: EvidenceActions = viewModel(
        key = "evidence:$accountId:$evidenceId:$remoteOnly",
        factory = viewModelFactory {
            initializer { EvidenceActions(repository, accountId, evidenceId) }
        },
    )
    // Screen recordings take a separate detail path, and the return skips everything below,
    // including the BackHandler, for that record type.
    if (record != null && record.mediaType == EvidenceMediaType.SCREEN) {
        ScreenEvidenceDetail(record, repository, model, remoteOnly, onBack)
        return
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Example: a local VIDEO record with saved=false, pendingReview=true and videoAbandoning=false
    // gives true; the same record with saved=true, or any PHOTO, gives false.
    val pendingTimedCapture = !remoteOnly && record != null && record.mediaType != EvidenceMediaType.PHOTO &&
        !record.saved && record.pendingReview && !record.videoAbandoning
    // A null record makes the let yield null, and the == true comparison turns that into false.
    val canRemoveSaved = !remoteOnly && record?.let { it.canRemoveSavedLocalVideo || it.canRemoveSavedLocalAudio } == true
    // The MutableState itself is kept so handleBack can set it; keying remember on the ids resets
    // the dialog to closed when the evidence changes.
    val confirmRemovalState = remember(accountId, evidenceId) { mutableStateOf(false) }
    var confirmRemoval by confirmRemovalState
    // The handler is enabled only while a capture is pending; otherwise system back passes to
    // handlers further up.
    BackHandler(pendingTimedCapture) {
        handleBack(pendingTimedCapture, onBack, state, confirmRemovalState)
    }
    // Re-runs when the record id or pending flag changes, and resumes the capture when the
    // timestamp is unset (timestampAt <= 0) or tsaPath is null; for example timestampAt = 0 with
    // tsaPath set still resumes.
    LaunchedEffect(record?.id, pendingTimedCapture) {
        record?.takeIf { pendingTimedCapture && (it.timestampAt <= 0L || it.tsaPath == null) }?.let { model.resumeTimedCapture(it.mediaType) }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The on-screen back button goes through the same handleBack path as system back, so both
        // behave alike.
        Action("返回") { handleBack(pendingTimedCapture, onBack, state, confirmRemovalState) }
        (state.progress?.let { "Mock 上传 $it%" } ?: state.message ?: if (state.working) "正在处理…" else null)?.let {
            BasicText(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
        val current = record
        // Three states: loading until the record arrives, a cleanup note while it is being
        // abandoned, otherwise the scrollable details, which take the remaining height through
        // weight.
        if (current == null) BasicText("正在读取证据记录") else if (current.videoAbandoning) BasicText("正在清理本次${current.mediaType.label}") else Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys include state.message, so the original-file check reruns after each action
            // reports a message; cloud-only views never check the device and always report
            // MISSING.
            val originalState by produceState<OriginalStatus?>(null, current, remoteOnly, state.message) {
                value = if (remoteOnly) OriginalStatus.MISSING else repository.originalStatus(current, true)
            }
            BasicText(
                if (current.pendingReview && !remoteOnly) "确认${current.mediaType.label}证据" else "${current.mediaType.label}证据详情",
                style = TextStyle(fontSize = 22.sp),
            )
            BasicText("证据编号 ${current.id}")
            // Audio uses a different verb; the timestamp part shows a pending text whenever
            // timestampAt is 0 or below.
            BasicText(
                "${if (current.mediaType == EvidenceMediaType.AUDIO) "录制" else "拍摄"} ${date(current.capturedAt)} · 时间戳 ${
                    if (current.timestampAt > 0) date(current.timestampAt) else "待确认"
                }",
            )
            // Location appears only when both latitude and longitude are non-null.
            BasicText(
                current.latitude?.let { lat -> current.longitude?.let { lon -> "位置 $lat, $lon" } } ?: "位置未记录",
            )
            BasicText("SHA-256 ${current.sha256}")
            // A null status means the check is still running.
            BasicText(originalState?.label ?: "正在检查本机原件")
            if (originalState == OriginalStatus.AVAILABLE) {
                EvidenceOriginal(current, repository, state.working)
            }
            // Cloud-only views fetch the certificate on demand into remoteCertificate, while local
            // views read certificatePath from the record.
            if (remoteOnly) {
                val certificate by model.remoteCertificate.collectAsStateWithLifecycle()
                Action("查看可用证书", enabled = !state.working, onClick = model::fetchCertificate)
                CertificateImage(certificate)
            } else {
                BasicText(if (current.saved) "已保存至本机" else "尚未保存至本机")
                BasicText(if (current.tsaPath != null) "Mock 时间戳文件已登记" else "本机时间戳文件待写入")
                // A pending capture without tsaPath offers a resume; otherwise a restore is
                // offered only when the original is available and tsaPath is still null.
                if (pendingTimedCapture && current.tsaPath == null) {
                    Action("恢复原${current.mediaType.label}申请", enabled = !state.working) { model.resumeTimedCapture(current.mediaType) }
                } else if (originalState == OriginalStatus.AVAILABLE && current.tsaPath == null) {
                    Action("恢复本机时间戳文件", enabled = !state.working, onClick = model::restore)
                }
                // Photos can be issued without a timestamp file; every other type needs tsaPath
                // first.
                val canIssue = current.mediaType == EvidenceMediaType.PHOTO || current.tsaPath != null
                // Saving needs an available original and disappears once the record is saved.
                if (originalState == OriginalStatus.AVAILABLE && canIssue && !current.saved) {
                    Action("保存证据（免费）", enabled = !state.working, onClick = model::save)
                }
                if (canIssue) {
                    IssuanceControls(current, originalState, state, model)
                    CertificateImage(current.certificatePath)
                }
                // A pending capture offers abandoning; otherwise a saved local video or audio can
                // be deleted. Both only open the shared confirmation dialog.
                if (pendingTimedCapture) {
                    Action("放弃本次${current.mediaType.label}", enabled = !state.working) { confirmRemoval = true }
                } else if (canRemoveSaved) {
                    Action("删除本机${current.mediaType.label}", enabled = !state.working) { confirmRemoval = true }
                }
            }
        }
    }
    // The condition re-checks the flags, so the dialog stops showing if the record no longer
    // qualifies, even while confirmRemoval is still true.
    if (record != null && confirmRemoval && (pendingTimedCapture || canRemoveSaved)) {
        // Dismissing the dialog only closes it.
        Dialog({ confirmRemoval = false }) {
            Column(Modifier.background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BasicText("${if (pendingTimedCapture) "放弃本次" else "删除本机"}${record.mediaType.label}？", style = TextStyle(fontSize = 20.sp))
                BasicText(
                    if (pendingTimedCapture) "确认后将删除本次尚未保存的${record.mediaType.label}和关联文件。"
                    else "确认后将删除这条${record.mediaType.label}及对应的时间戳文件。",
                )
                Action("继续查看") { confirmRemoval = false }
                // Leaves the screen without removing anything; offered only for a pending capture.
                if (pendingTimedCapture) Action("稍后继续", onClick = onBack)
                Action(if (pendingTimedCapture) "确认放弃" else "确认删除") {
                    // The dialog closes before the action starts, and onBack is handed to the view
                    // model call rather than invoked here.
                    confirmRemoval = false
                    if (pendingTimedCapture) model.abandonTimedCapture(record.mediaType, onBack) else model.deleteSavedTimedCapture(record.mediaType, onBack)
                }
            }
        }
    }
}

/**
 * Photos use their own preview; other types first resolve a file through previewFile and draw
 * nothing until it is non-null.
 */
@Composable
private fun EvidenceOriginal(
    record: EvidenceRecord,
    repository: EvidenceRepository,
    working: Boolean,
) {
    if (record.mediaType == EvidenceMediaType.PHOTO) {
        EvidencePhotoPreview(record, repository)
        return
    }
    val file by produceState<java.io.File?>(null, record) {
        value = repository.previewFile(record)
    }
    // Returns early while the file is loading or when previewFile yields null.
    val source = file ?: return
    when (record.mediaType) {
        EvidenceMediaType.VIDEO -> EvidenceVideoPreview(source)
        EvidenceMediaType.SCREEN -> EvidenceVideoPreview(source, "录屏")
        // Audio playback controls are disabled while an action is working.
        EvidenceMediaType.AUDIO -> EvidenceAudioPreview(source, !working)
        // Photos returned earlier; this branch keeps the when exhaustive.
        EvidenceMediaType.PHOTO -> Unit
    }
}

@Composable
private fun EvidencePhotoPreview(record: EvidenceRecord, repository: EvidenceRepository) {
    // The retry counter resets to 0 whenever the record or repository changes.
    var retry by remember(record, repository) {
        mutableIntStateOf(0)
    }
    // Changing the retry counter restarts the preview load.
    key(record, repository, retry) {
        // Because key() rebuilds this block on each retry, produceState starts over at Loading and
        // reloads.
        val state by produceState<PhotoPreviewState<ImageBitmap>>(initialValue = PhotoPreviewState.Loading) {
            value = loadPhotoPreview({ repository.previewFile(record) }, AndroidPhotoPreviewDecoder)
        }
        when (val current = state) {
            PhotoPreviewState.Loading ->
                BasicText("正在加载照片预览", Modifier.semantics { liveRegion = LiveRegionMode.Polite })

            is PhotoPreviewState.Success -> Image(
                current.image,
                "证据照片",
                Modifier.fillMaxWidth().height(180.dp),
                contentScale = ContentScale.Fit,
            )

            is PhotoPreviewState.Failure -> {
                BasicText(
                    "照片预览失败：${current.reason.message}",
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                // Incrementing retry changes the key and discards the failed state.
                Action("重试照片预览") { retry += 1 }
            }
        }
    }
}

/**
 * Shows a status summary and at most one main action, chosen in order: PAID continues issuance
 * unless the certificate is ISSUED and cloud is SAVED; PENDING queries the order; a payable record
 * with an available original shows a quote and pay button; an available original alone offers
 * ordering. Example: payment NOT_STARTED, canPay false, original AVAILABLE gives the order button.
 */
@Composable
fun IssuanceControls(
    record: EvidenceRecord,
    originalStatus: OriginalStatus?,
    action: ActionState,
    controller: EvidenceActions,
    onDeferPayment: (() -> Unit)? = null,
) {
    BasicText(
        "Mock 出证 · ${record.upload.label} · ${record.payment.label} · ${record.certificate.label} · ${record.cloud.label}",
    )
    // Reads the clock at each recomposition, so the result does not change by itself as time
    // passes.
    val canPay = record.issuance.canPay(System.currentTimeMillis())
    if (record.payment == PaymentStatus.PAID) {
        val complete = record.certificate == CertificateStatus.ISSUED && record.cloud == CloudStatus.SAVED
        if (!complete) Action("继续原出证任务", enabled = !action.working, onClick = controller::issue)
    } else if (record.payment == PaymentStatus.PENDING) {
        Action("查询原支付订单", enabled = !action.working, onClick = controller::queryPayment)
    } else if (canPay && originalStatus == OriginalStatus.AVAILABLE) {
        // requireNotNull throws if amountCents is null here, so a payable record must carry an
        // amount. Example: 1250 cents formats as ¥12.50; Locale.ROOT keeps the dot decimal
        // separator.
        val amountCents = requireNotNull(record.amountCents)
        BasicText("模拟报价 ${String.format(Locale.ROOT, "¥%.2f", amountCents / 100.0)}")
        Action("确认模拟支付", enabled = !action.working, onClick = controller::pay)
        // The defer button appears only when the caller supplies a callback.
        if (onDeferPayment != null) Action("暂不支付", enabled = !action.working, onClick = onDeferPayment)
    } else if (originalStatus == OriginalStatus.AVAILABLE) {
        Action("申请出证（Mock）", enabled = !action.working, onClick = controller::order)
    }
}

@Composable
fun CertificateImage(path: String?) {
    // Decoding reruns only when the path changes; a null path or failed decode leaves nothing
    // drawn.
    val image by produceState<ImageBitmap?>(null, path) { value = path?.let { decodePdf(java.io.File(it)) } }
    image?.let { Image(it, "Mock 测试证书", Modifier.fillMaxWidth().height(360.dp), contentScale = ContentScale.Fit) }
}

// Renders the first page of the PDF on a white background, at most 900 px wide; any failure yields null.
private suspend fun decodePdf(file: java.io.File): ImageBitmap? = withContext(Dispatchers.IO) {
    // A missing file or a directory returns null before anything is opened.
    if (!file.isFile) return@withContext null
    runCatching {
        val descriptor = android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        // If the renderer constructor throws, the descriptor is closed here because no renderer
        // exists to own it; the exception is then caught by runCatching.
        val opened = try {
            android.graphics.pdf.PdfRenderer(descriptor)
        } catch (e: Exception) {
            descriptor.close()
            throw e
        }
        opened.use { renderer ->
            if (renderer.pageCount < 1) return@use null
            renderer.openPage(0).use { page ->
                val width = minOf(page.width, 900)
                val height = (page.height.toLong() * width / page.width).toInt().coerceIn(1, 1600)
                val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                // Without the white fill the page would render over transparent pixels.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.asImageBitmap()
            }
        }
    }.getOrNull()
}

/**
 * Formats epoch milliseconds in the default locale's date-time style.
 */
fun date(value: Long): String = DateFormat.getDateTimeInstance().format(Date(value))

private val EvidenceMediaType.listTitle
    get() = if (this == EvidenceMediaType.PHOTO) "拍照证据" else "${label}证据"

/**
 * Short media names used in titles, button texts and dialog texts.
 */
private val EvidenceMediaType.label
    get() = when (this) {
        EvidenceMediaType.VIDEO -> "录像"
        EvidenceMediaType.SCREEN -> "录屏"
        EvidenceMediaType.AUDIO -> "录音"
        EvidenceMediaType.PHOTO -> "照片"
    }

/**
 * Each when is exhaustive, so adding an enum value fails compilation until it gets a label.
 */
val OriginalStatus.label: String
    get() = when (this) {
        OriginalStatus.AVAILABLE -> "本机原件可用"
        OriginalStatus.MISSING -> "原件丢失"
        OriginalStatus.UNREADABLE -> "原件无法读取"
        OriginalStatus.CHANGED -> "原件内容已变化"
    }

val UploadStatus.label
    get() = when (this) {
        UploadStatus.NOT_STARTED -> "待上传"
        UploadStatus.UPLOADING -> "上传中"
        UploadStatus.FAILED -> "上传失败"
        UploadStatus.VERIFIED -> "材料已核验"
    }

private val PaymentStatus.label
    get() = when (this) {
        PaymentStatus.NOT_STARTED -> "待支付"
        PaymentStatus.PENDING -> "支付待确认"
        PaymentStatus.CANCELLED -> "支付已取消"
        PaymentStatus.PAID -> "已支付"
    }

val CertificateStatus.label
    get() = when (this) {
        CertificateStatus.NOT_STARTED -> "待签发"
        CertificateStatus.FAILED -> "签发失败"
        CertificateStatus.ISSUED -> "证书已签发"
    }

private val CloudStatus.label
    get() = when (this) {
        CloudStatus.NOT_STARTED -> "待云端保存"
        CloudStatus.FAILED -> "云端保存失败"
        CloudStatus.SAVED -> "已模拟云端保存"
    }
