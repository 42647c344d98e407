/*
 * Fixed H.264 and AAC encoder settings, plus helpers that pick an audio bitrate inside an
 * encoder's supported range and reject recordings shorter than one second.
 */
package com.velbero.csj.capture.screen

import android.media.MediaCodecInfo
import android.media.MediaFormat

internal object CodecRecordingPolicy {
    const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
    const val AUDIO_SAMPLE_RATE = 44_100
    const val AUDIO_CHANNEL_COUNT = 1
    const val AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC
    const val VIDEO_BIT_RATE = 4_000_000
    const val VIDEO_FRAME_RATE = 25
    const val VIDEO_I_FRAME_SECONDS = 1

    fun audioBitrate(lower: Int, upper: Int): Int {
        require(lower > 0 && upper >= lower)
        // Example: the range 8_000..64_000 suggests 80 kbps, which is then bounded to 64_000.
        val suggested = maxOf(lower / 1_000, 80)
        val bounded = minOf(suggested, upper / 1_000)
        return (bounded * 1_000).coerceIn(lower, upper)
    }

    fun validDuration(durationMillis: Long): Boolean = durationMillis >= 1_000L
}
