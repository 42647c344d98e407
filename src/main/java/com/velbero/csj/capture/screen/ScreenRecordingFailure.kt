/*
 * Maps each recording failure kind to a user-facing message, and unknown failures name the stage
 * where they happened. Stages collapse into coarser phrases, so several internal steps share one
 * wording. A helper also flattens a throwable's cause chain into an ordered list.
 */
package com.velbero.csj.capture.screen

/**
 * Only kind and stage shape the message. The fields recorderWhat, recorderExtra and codecError are
 * carried as detail and are never read here.
 */
data class ScreenRecordingFailure(
    val kind: ScreenRecordingFailureKind,
    val stage: ScreenRecordingStage,
    val recorderWhat: Int? = null,
    val recorderExtra: Int? = null,
    val codecError: ScreenRecordingCodecError? = null
) {
    /**
     * Recomputed from kind on each access. The when is exhaustive over the enum, so adding a kind
     * forces a new message here.
     */
    val message: String
        get() = when (kind) {
            ScreenRecordingFailureKind.PROJECTION_PERMISSION ->
                "本次屏幕共享授权不可用，请返回录屏页面，重新同意屏幕共享后再录制"
            ScreenRecordingFailureKind.MICROPHONE_PERMISSION ->
                "麦克风权限不可用，请在系统设置中允许麦克风权限后重新录制"
            ScreenRecordingFailureKind.OVERLAY_PERMISSION ->
                "悬浮窗权限不可用，请在系统设置中允许显示悬浮窗后重新录制"
            ScreenRecordingFailureKind.STORAGE_ACCESS_DENIED ->
                "无法访问录屏保存位置，请检查应用的本地存储访问状态后重新录制"
            ScreenRecordingFailureKind.STORAGE_FULL ->
                "存储空间不足，请清理本机空间后重新录制"
            ScreenRecordingFailureKind.CONFIGURATION_UNSUPPORTED ->
                "系统未接受本次录屏配置，请返回录屏页面重新录制；如仍失败，请联系支持人员"
            ScreenRecordingFailureKind.DISPLAY_UNAVAILABLE ->
                "当前显示画面不可用，请解锁并返回录屏页面后重新录制"
            ScreenRecordingFailureKind.RECORDER_ERROR ->
                "系统录制器报告错误，本次录屏未能完成，请返回录屏页面重新录制"
            ScreenRecordingFailureKind.ENCODER_ERROR ->
                "系统编码器报告错误，本次录屏未能完成，请返回录屏页面重新录制"
            ScreenRecordingFailureKind.ENCODER_TIMEOUT ->
                "编码器未及时提供完整音视频数据，本次录屏已结束，请返回录屏页面重新录制"
            ScreenRecordingFailureKind.FINALIZATION_FAILED ->
                "本次录屏未能完成视频封装或保存，未生成可播放的视频，请返回录屏页面重新录制"
            ScreenRecordingFailureKind.INVALID_OUTPUT ->
                "录屏文件校验未通过，未得到可播放的视频，请重新录制"
            ScreenRecordingFailureKind.SERVICE_REJECTED ->
                "系统未能启动录屏服务，请保持录屏页面在前台后重试"
            ScreenRecordingFailureKind.SERVICE_INTERRUPTED ->
                "录屏服务已中断，本次录屏未能完成，请返回录屏页面重新录制"
            // Only this branch uses stage. For example, UNKNOWN at STOP_RECORDER reads as an
            // unrecognised error while ending the recording.
            ScreenRecordingFailureKind.UNKNOWN ->
                "${stage.description}时发生未识别的错误，请返回录屏页面重试；如仍失败，请联系支持人员"
        }
}

/**
 * Several stages share one phrase; for example, both output stages read as preparing the recording
 * file. Any stage not listed falls through else to a generic service phrase.
 */
private val ScreenRecordingStage.description: String
    get() = when (this) {
        ScreenRecordingStage.PREPARE_OUTPUT,
        ScreenRecordingStage.OPEN_OUTPUT -> "准备录屏文件"
        ScreenRecordingStage.REQUEST_CONSENT,
        ScreenRecordingStage.ACQUIRE_PROJECTION -> "获取屏幕共享授权"
        ScreenRecordingStage.CHECK_ENVIRONMENT -> "检查录屏环境"
        ScreenRecordingStage.READ_DISPLAY,
        ScreenRecordingStage.CREATE_DISPLAY -> "连接录屏画面"
        ScreenRecordingStage.CREATE_RECORDER,
        ScreenRecordingStage.CONFIGURE_MICROPHONE,
        ScreenRecordingStage.CONFIGURE_RECORDER,
        ScreenRecordingStage.PREPARE_RECORDER -> "准备系统录制器"
        ScreenRecordingStage.START_RECORDER -> "启动录屏"
        ScreenRecordingStage.RECORDING -> "录制画面"
        ScreenRecordingStage.STOP_RECORDER -> "结束录屏"
        ScreenRecordingStage.VALIDATE_OUTPUT -> "校验录屏文件"
        ScreenRecordingStage.SYNC_OUTPUT -> "保存录屏文件"
        ScreenRecordingStage.SHOW_OVERLAY -> "显示录屏悬浮窗"
        ScreenRecordingStage.SELECT_ENCODERS -> "选择系统编码器"
        ScreenRecordingStage.CONFIGURE_VIDEO_ENCODER -> "准备视频编码"
        ScreenRecordingStage.CONFIGURE_AUDIO_ENCODER -> "准备音频编码"
        ScreenRecordingStage.CREATE_MUXER -> "准备视频封装"
        ScreenRecordingStage.START_ENCODERS -> "启动音视频录制"
        ScreenRecordingStage.WAIT_FIRST_VIDEO -> "等待音视频数据"
        ScreenRecordingStage.DRAIN_ENCODERS -> "结束音视频录制"
        ScreenRecordingStage.WRITE_SAMPLES -> "写入录屏文件"
        else -> "启动或维护录屏服务"
    }

/**
 * Returns the throwable itself first, then each cause in order, each at most once. For example, A
 * caused by B caused by A yields [A, B].
 */
internal fun Throwable.recordingCauses(): List<Throwable> {
    val causes = mutableListOf<Throwable>()
    var current: Throwable? = this
    // Stops at the first repeated cause so a cyclic cause chain ends
    while (current != null && current !in causes) {
        causes.add(current)
        current = current.cause
    }
    return causes
}
