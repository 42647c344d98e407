/*
 * STAND-IN for the device's screen projection and hardware video encoder, which Robolectric does
 * not have. ProjectionRecording and CodecScreenEncoder run on them as written:
 * - StandInProjectionToken is the projection the system grants: consent() is the answer that the
 *   system's consent dialog returns, and MediaProjectionManager.getMediaProjection makes a real
 *   MediaProjection of it. Like the system, the token tells the projection when it is stopped.
 * - StandInVirtualDisplay: Robolectric creates virtual displays, but nothing draws into them. While
 *   a virtual display is not released and has a surface, this shadow sends that surface a mirrored
 *   frame every 40 ms on the main looper, stamped with its vsync time, as the compositor would.
 * - StandInMediaCodec: Robolectric's MediaCodec shadow encodes only the buffers that the app queues.
 *   This one adds the encoder's input surface: each frame sent to it enters the codec with its time,
 *   in order, and signalEndOfInputStream ends the input with an end-of-stream buffer. Like a
 *   device's codec, it refuses to configure an AAC profile that its capabilities don't list.
 * - StandInCodecList: the device's encoders, H.264 from a surface and AAC (Low Complexity only),
 *   in place of Robolectric's list, which is empty until a test fills it.
 * The MP4 made of the encoded samples is StandInMediaMuxer's. The shadows are registered for every
 * test in robolectric.properties.
 */
package com.velbero.csj.capture.screen

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers.ClassParameter

class StandInProjectionToken : Binder(), IMediaProjection {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()
    private var stopped = false

    init {
        attachInterface(this, IMediaProjection::class.java.name)
    }

    override fun asBinder() = this
    override fun start(callback: IMediaProjectionCallback) = registerCallback(callback)
    override fun stop() {
        stopped = true
        callbacks.toList().forEach { it.onStop() }
    }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {
        callbacks += callback
    }
    override fun unregisterCallback(callback: IMediaProjectionCallback) {
        callbacks -= callback
    }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) = Unit
    override fun setTaskId(taskId: Int) = Unit
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) = Unit

    companion object {
        /** What the consent dialog returns when the user allows the recording. */
        fun consent(): Intent = Intent().putExtras(
            Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", StandInProjectionToken()) },
        )
    }
}

@Implements(VirtualDisplay::class)
class StandInVirtualDisplay {
    @RealObject
    private lateinit var display: VirtualDisplay

    @Implementation
    fun __constructor__(global: DisplayManagerGlobal, display: Display, token: IVirtualDisplayCallback, surface: Surface?) {
        Shadow.invokeConstructor(
            VirtualDisplay::class.java,
            this.display,
            ClassParameter.from(DisplayManagerGlobal::class.java, global),
            ClassParameter.from(Display::class.java, display),
            ClassParameter.from(IVirtualDisplayCallback::class.java, token),
            ClassParameter.from(Surface::class.java, surface),
        )
        val compositor = Handler(Looper.getMainLooper())
        compositor.post(object : Runnable {
            // Each frame carries the time of the vsync it was drawn for.
            var vsync = SystemClock.uptimeMillis()

            override fun run() {
                if (this@StandInVirtualDisplay.display.token == null) return
                this@StandInVirtualDisplay.display.surface?.let { StandInMediaCodec.inputs[it]?.frame(vsync * 1_000L) }
                vsync += FRAME_MILLIS
                compositor.postAtTime(this, vsync)
            }
        })
    }

    private companion object {
        const val FRAME_MILLIS = 40L
    }
}

@Implements(MediaCodec::class)
class StandInMediaCodec : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    /** Inputs that wait for a free input buffer: their time and flags. */
    private val waiting = ArrayDeque<Pair<Long, Int>>()
    private var inputEnded = false

    @Implementation(minSdk = Build.VERSION_CODES.O_MR1)
    override fun native_configure(
        keys: Array<String>,
        values: Array<Any>,
        surface: Surface?,
        crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?,
        flags: Int,
    ) {
        val profile = values.getOrNull(keys.indexOf(MediaFormat.KEY_AAC_PROFILE)) as Int?
        val info = codec.codecInfo
        if (profile != null && info.getCapabilitiesForType(info.supportedTypes[0]).profileLevels.none { it.profile == profile }) {
            throw IllegalArgumentException("${info.name} does not support AAC profile $profile")
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also { inputs[it] = this }

    @Implementation
    fun signalEndOfInputStream() = synchronized(this) {
        inputEnded = true
        waiting += SystemClock.uptimeMillis() * 1_000L to MediaCodec.BUFFER_FLAG_END_OF_STREAM
        feed()
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderer: Boolean) = synchronized(this) {
        super.releaseOutputBuffer(index, renderer)
        feed()
    }

    /** A frame drawn into the input surface for the given time. */
    fun frame(timeUs: Long) = synchronized(this) {
        if (inputEnded) return
        waiting += timeUs to 0
        feed()
    }

    private fun feed() {
        while (waiting.isNotEmpty()) {
            val index = native_dequeueInputBuffer(0L).takeIf { it >= 0 } ?: return
            val (timeUs, flags) = waiting.removeFirst()
            val size = if (flags == 0) FRAME.size else 0
            getBuffer(true, index).put(FRAME, 0, size)
            native_queueInputBuffer(index, 0, size, timeUs, flags)
        }
    }

    companion object {
        internal val inputs = ConcurrentHashMap<Surface, StandInMediaCodec>()
        private val FRAME = ByteArray(64) { it.toByte() }
    }
}

@Implements(MediaCodecList::class)
class StandInCodecList {
    companion object {
        private val ENCODERS by lazy {
            listOf(
                encoder(
                    "c2.standin.avc.encoder",
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920),
                    intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface),
                    emptyArray(),
                ),
                encoder(
                    "c2.standin.aac.encoder",
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1).apply {
                        setString("sample-rate-ranges", "8000,11025,16000,22050,32000,44100,48000")
                        setString("bitrate-range", "8000-320000")
                    },
                    null,
                    arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC }),
                ),
            )
        }

        @JvmStatic
        @Implementation
        fun native_getCodecCount(): Int = ENCODERS.size

        @JvmStatic
        @Implementation
        fun getNewCodecInfoAt(index: Int): MediaCodecInfo = ENCODERS[index]

        @JvmStatic
        @Implementation
        fun findCodecByName(name: String): Int = ENCODERS.indexOfFirst { it.name == name }

        @JvmStatic
        @Implementation
        fun native_getGlobalSettings(): Map<String, Any> = emptyMap()

        private fun encoder(
            name: String,
            format: MediaFormat,
            colorFormats: IntArray?,
            profileLevels: Array<MediaCodecInfo.CodecProfileLevel>,
        ): MediaCodecInfo =
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(profileLevels)
                        .apply { colorFormats?.let(::setColorFormats) }
                        .build(),
                )
                .build()
    }
}
