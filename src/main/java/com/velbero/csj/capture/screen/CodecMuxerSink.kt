package com.velbero.csj.capture.screen

/**
 * Receives tracks, start, samples, stop and release from CodecMuxerCoordinator, in that order.
 */
internal interface CodecMuxerSink<F> {
    fun addTrack(format: F): Int
    fun start()
    fun writeSample(trackIndex: Int, sample: CodecSample)
    fun stop()
    fun release()
}
