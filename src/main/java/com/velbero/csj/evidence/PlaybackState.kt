/*
 * Snapshot sent on each change: duration, playing flag, failure flag.
 */
package com.velbero.csj.evidence

internal data class PlaybackState(
    val duration: Int = 0,
    val playing: Boolean = false,
    val failed: Boolean = false,
)
