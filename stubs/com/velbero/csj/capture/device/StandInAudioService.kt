/*
 * Stand-in for the system audio service's list of active recordings, not an audio service.
 * Robolectric's "audio" binder answers getActiveRecordingConfigurations with null, and
 * AudioRecord.getActiveRecordingConfiguration, which WavRecorder polls to see whether the system
 * has silenced the microphone, fails on that. install puts this service in its place: it answers
 * with the recordings that Robolectric's AudioManager shadow holds (none unless a test sets them),
 * and every other call with the shadow service's defaults.
 */
package com.velbero.csj.capture.device

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.IAudioService
import android.os.IBinder
import android.os.IInterface
import org.robolectric.shadows.ShadowServiceManager

class StandInAudioService private constructor(private val audio: AudioManager) : IInterface {
    override fun asBinder(): IBinder? = null

    fun getActiveRecordingConfigurations(): List<AudioRecordingConfiguration> = audio.activeRecordingConfigurations

    companion object {
        fun install(context: Context) {
            val audio = requireNotNull(context.getSystemService(AudioManager::class.java))
            ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, StandInAudioService(audio))
        }
    }
}
