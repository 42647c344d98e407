/*
 * Renders the detail and confirmation screen for one screen-recording evidence record. It combines
 * the record's stored fields with live flows from EvidenceActions: action progress, a fetched
 * cloud original and a fetched certificate. The original's status is queried again whenever the
 * record, remoteOnly or the busy flag changes. The local preview file is loaded only while that
 * status is AVAILABLE, so finishing an action refreshes both. A record that is pending review,
 * unsaved and not being abandoned is treated as a startup review: back opens a confirmation
 * dialog, and a capture without a timestamp token is resumed automatically.
 */
package com.velbero.csj.evidence

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.CloudStatus
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.OriginalStatus
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.UploadStatus

import java.io.File

/**
 * A record is resumable when timestampAt is above zero and tsaPath is set. For example, a startup
 * record with timestampAt 0 shows the resume button instead of save. The progress line takes
 * upload percent first, then the message, then a working notice, and is announced politely to
 * accessibility services. A fetched cloud video replaces the local preview file. The
 * cloud-original button appears only when the original is missing or the screen is remote-only,
 * nothing has been fetched yet, and the cloud copy is SAVED. Remote-only mode hides all local
 * controls and ignores certificatePath. IssuanceControls appears when the record is resumable or
 * payment is PENDING or PAID. The dialog shows only while the record is still a startup review.
 */
@Composable
fun ScreenEvidenceDetail(record:EvidenceRecord,repository:EvidenceRepository,actions:EvidenceActions,remoteOnly:Boolean,onBack:()->Unit){val action=actions.state.collectAsStateWithLifecycle();val remoteOriginal=actions.remoteScreenOriginal.collectAsStateWithLifecycle();val remoteCertificate=actions.remoteCertificate.collectAsStateWithLifecycle();val busy=action.value.working;val status by produceState<OriginalStatus?>(null,record,remoteOnly,busy){value=if(remoteOnly) OriginalStatus.MISSING else repository.originalStatus(record,true)};val local by produceState<File?>(null,record,remoteOnly,status){value=if(remoteOnly||status!=OriginalStatus.AVAILABLE) null else repository.previewFile(record)};val startup=!remoteOnly&&record.pendingReview&&!record.saved&&!record.videoAbandoning;val resumable=record.timestampAt>0&&record.tsaPath!=null;val confirm=remember(record.id){mutableStateOf(false)};BackHandler(startup||action.value.working){back(startup,onBack,action,confirm)};LaunchedEffect(record.id,startup){if(startup&&!resumable)actions.resumeTimedCapture(EvidenceMediaType.SCREEN)};Column(Modifier.fillMaxSize().padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){Action("返回",!action.value.working){back(startup,onBack,action,confirm)};(action.value.progress?.let{"Mock 上传 $it%"}?:action.value.message ?:if(action.value.working)"正在处理…" else null)?.let{BasicText(text=it,modifier=Modifier.semantics{liveRegion=LiveRegionMode.Polite})};Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(10.dp)){BasicText(if(startup)"确认录屏证据" else "录屏证据详情",style=TextStyle(fontSize=22.sp));BasicText(record.screenDisplayName?:"录屏证据");BasicText("证据编号 ${record.id}");record.screenBusinessId?.let{BasicText("认证编号 $it")};BasicText("录制 ${date(record.capturedAt)}");record.screenElapsedMillis?.let{BasicText("服务计时 ${it/1000} 秒")};record.durationMillis?.let{BasicText("MP4 实际时长 $it 毫秒")};BasicText("SHA-256 ${record.sha256}");BasicText(if(record.latitude!=null&&record.longitude!=null)"位置 ${record.latitude}, ${record.longitude}" else "位置未记录");BasicText("认证 ${record.screenCertificationLabel}");BasicText("出证材料 ${record.upload.label}");BasicText("证书 ${record.certificate.label}");if(!remoteOnly){if(record.jpegPath!=null||record.cloud!=CloudStatus.SAVED){BasicText(if(record.saved)"已保存至本机" else "尚未保存至本机");BasicText(status?.label?:"正在检查本机原件")}else BasicText("本机无原件副本");record.jpegPath?.let{BasicText("物理文件 ${File(it).name}")};record.tsaPath?.let{BasicText("时间戳凭证 ${File(it).name}")}};if(record.videoAbandoning){BasicText("正在清理这条待认证录屏");Action("重试放弃",!action.value.working){actions.abandonTimedCapture(EvidenceMediaType.SCREEN,onBack)}};(remoteOriginal.value?:local)?.let{EvidenceVideoPreview(it,"录屏")};if((remoteOnly||status==OriginalStatus.MISSING)&&remoteOriginal.value==null&&record.cloud==CloudStatus.SAVED)Action("取得 Mock 云端原件",!action.value.working){actions.fetchScreenOriginal()};if(record.certificate==CertificateStatus.ISSUED&&(record.cloud==CloudStatus.SAVED||record.legacyScreenConfirmed))Action("取得 Mock 云端证书",!action.value.working){actions.fetchCertificate()};(remoteCertificate.value?:record.certificatePath.takeUnless{remoteOnly}).let{CertificateImage(it)};if(!remoteOnly&&!record.videoAbandoning){if(record.legacyScreenConfirmed){if(record.upload!=UploadStatus.VERIFIED||record.certificate!=CertificateStatus.ISSUED)Action("继续处理原件和证书",!action.value.working){actions.finishLegacyScreenDelivery()}}else{if(startup){if(!resumable)Action("恢复原录屏申请",!action.value.working){actions.resumeTimedCapture(EvidenceMediaType.SCREEN)}else if(status==OriginalStatus.AVAILABLE)Action("保存证据（免费）",!action.value.working){actions.save()};Action("放弃本次录屏",!action.value.working){confirm.value=true}}else if(!resumable&&status==OriginalStatus.AVAILABLE)Action("恢复本机时间戳文件",!action.value.working){actions.restore()};if(resumable||record.payment==PaymentStatus.PENDING||record.payment==PaymentStatus.PAID)IssuanceControls(record,status,action.value,actions,onBack)}}}};if(confirm.value&&startup)Dialog({confirm.value=false}){Column(Modifier.background(Color.White).padding(16.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){BasicText("放弃本次录屏？");BasicText("确认后将删除尚未保存的录屏和关联凭证。");Action("取消"){confirm.value=false};Action("稍后处理",onClick=onBack);Action("确认放弃"){confirm.value=false;actions.abandonTimedCapture(EvidenceMediaType.SCREEN,onBack)}}}}
// While work is running back is ignored; an unsaved pending capture asks for confirmation first.
private fun back(startup:Boolean,onBack:()->Unit,action:State<ActionState>,confirm:MutableState<Boolean>){if(!action.value.working)if(startup)confirm.value=true else onBack()}
/**
 * A legacy confirmation counts as authenticated even when no certificate has been issued.
 */
val EvidenceRecord.screenAuthenticated: Boolean get()=legacyScreenConfirmed||certificate==CertificateStatus.ISSUED
/**
 * The first matching check wins, so the order sets the label. An authenticated record gets the
 * authenticated label whatever its payment state. A saved record with payment PENDING gets the
 * payment-pending label rather than the unauthenticated one. Only unpaid, unsaved records fall
 * through to the timestamp check, and those with timestampAt 0 end at the result-unconfirmed
 * label.
 */
val EvidenceRecord.screenCertificationLabel: String get() = if(screenAuthenticated) "已认证" else if(payment==PaymentStatus.PENDING) "支付待确认" else if(payment==PaymentStatus.PAID) "已支付，待出证" else if(saved) "未认证" else if(timestampAt>0) "待认证" else "申请结果待确认"
