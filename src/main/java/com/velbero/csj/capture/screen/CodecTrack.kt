/*
 * Enumerates the two track kinds, video and audio.
 */
package com.velbero.csj.capture.screen

internal enum class CodecTrack { VIDEO, AUDIO }
