package com.velbero.csj.capture.screen

/**
 * One encoded buffer with its presentation time in microseconds and its MediaCodec flags.
 */
internal data class CodecSample(
    val data: ByteArray,
    val timeUs: Long,
    val flags: Int,
)
