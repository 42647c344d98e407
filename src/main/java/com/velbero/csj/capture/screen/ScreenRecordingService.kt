/*
 * Runs a screen recording as a foreground service, driven by start and stop intents that the
 * companion object sends. The companion holds process-wide state: `mutableState` moves from Idle
 * to Starting to Recording to Finalizing to Finished or Failed, and back to Idle, and
 * `verificationGate` tracks WeChat verification for the active capture. `startRecording` checks
 * permissions, enters the foreground and hands a `ProjectionRecording` three callbacks that post
 * back to the main thread. Those callbacks show the overlay controls, begin finalizing, or tear
 * the service down and post a result notification. Recorder work runs on a dedicated
 * `HandlerThread`, and all UI and state updates happen on the main looper.
 */
package com.velbero.csj.capture.screen

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.velbero.csj.capture.screen.ScreenRecordingFailureKind.MICROPHONE_PERMISSION
import com.velbero.csj.capture.screen.ScreenRecordingFailureKind.OVERLAY_PERMISSION
import com.velbero.csj.capture.screen.ScreenRecordingFailureKind.SERVICE_INTERRUPTED
import com.velbero.csj.capture.screen.ScreenRecordingFailures.known
import com.velbero.csj.data.files.LocalScreenCapture

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Only one recording is handled at a time: `active` is non-null from a successful `start` until
 * `finish` runs, and repeated start intents are ignored meanwhile.
 */
class ScreenRecordingService : Service() {
    /**
     * Start-intent extras, read and checked in one place so any missing value fails at the
     * READ_START_REQUEST stage.
     */
    private data class RecordingRequest(
        val consent: Intent,
        val returnIntent: Intent,
        val localCapture: LocalScreenCapture,
        val microphone: Boolean,
        val enforceEnvironment: Boolean
    )

    private val notifications
        get() = getSystemService(NotificationManager::class.java)!!
    /**
     * Handler for the main looper; every callback from `ProjectionRecording` is reposted here, so
     * overlay, notification and state changes stay on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Started in `onCreate` and quit exactly once: in `onDestroy` when nothing is recording,
     * otherwise in `finish` after the recording has wound down.
     */
    private val recorderThread = HandlerThread("csj-screen-recorder")
    private lateinit var worker: Handler
    /**
     * Non-null only between a successful `ProjectionRecording.start` and `finish`.
     */
    private var active: ProjectionRecording? = null
    private var overlay: ScreenRecordingOverlay? = null
    /**
     * The return intent for the current session; `finish` takes it and clears it, so the result
     * notification is posted at most once per session.
     */
    private var openScreen: Intent? = null
    /**
     * Set once `startForeground` has run and cleared by `stopForeground`, so `finish` knows whether
     * a failed start still has to enter the foreground before it stops.
     */
    private var inForeground = false
    /**
     * Set in `onDestroy`, so a `finish` that arrives later skips stopping itself again and quits
     * the recorder thread instead.
     */
    private var destroyed = false
    /**
     * Elapsed-realtime start reported by the recorder; `tick` subtracts it to show the running
     * duration.
     */
    private var startedAt = 0L
    /**
     * Updates the overlay and the Recording state, then reschedules itself; it runs only on `main`
     * and is cancelled in `removeControls`.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            overlay?.update(elapsed)
            mutableState.value = ScreenRecordingState.Recording(elapsed)
            // Re-post aligned to the next whole second of elapsed time.
            main.postDelayed(this, 1_000L - elapsed % 1_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        recorderThread.start()
        worker = Handler(recorderThread.looper)
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int = when (intent?.action) {
        ACTION_START -> {
            if (active == null) startRecording(intent!!)
            START_NOT_STICKY
        }
        ACTION_STOP -> {
            // A null id stops whatever is active. An id that doesn't match the current capture is
            // ignored, so a stale notification action can't end a newer recording.
            val requestedId = intent!!.getStringExtra(EXTRA_ID)
            val current = active
            if (current == null) {
                // `stopSelf(id)` stops only if this is the latest start id, so a stop arriving
                // alongside a pending start doesn't kill that start.
                stopSelf(id)
            } else if (requestedId == null || requestedId == current.capture.id) {
                // The gate is sealed before `stop`, the same order used everywhere a recording is
                // ended.
                verificationGate.seal(current.capture.id)
                current.stop()
            }
            START_NOT_STICKY
        }
        else -> {
            // Unknown or null actions keep the service alive only while a recording runs.
            if (active == null) stopSelf(id)
            START_NOT_STICKY
        }
    }

    private fun startRecording(intent: Intent) {
        // Only the companion `start` moves the state from Idle to Starting, so a start intent that
        // didn't come through it, or a duplicate delivered later, is dropped.
        if (mutableState.value != ScreenRecordingState.Starting) {
            stopSelf()
            return
        }
        // `stage` is advanced before each step, so the catch block can attribute a failure to the
        // step that threw it.
        var stage = ScreenRecordingStage.READ_START_REQUEST
        var localCapture: LocalScreenCapture? = null
        try {
            val request = RecordingRequest(
                consent = requireNotNull(intent.intentExtra(EXTRA_CONSENT)),
                returnIntent = requireNotNull(intent.intentExtra(EXTRA_RETURN)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                localCapture = LocalScreenCapture(
                    requireNotNull(intent.getStringExtra(EXTRA_ID)),
                    File(requireNotNull(intent.getStringExtra(EXTRA_FILE)))
                ),
                microphone = intent.getBooleanExtra(EXTRA_MICROPHONE, false),
                enforceEnvironment = intent.getBooleanExtra(EXTRA_ENFORCE_ENVIRONMENT, false)
            )
            // Kept outside the request so the catch block can clean up the capture directory only
            // once the ids and paths have been parsed.
            localCapture = request.localCapture

            stage = ScreenRecordingStage.SHOW_OVERLAY
            if (!Settings.canDrawOverlays(this)) {
                throw ScreenRecordingFailureException(known(OVERLAY_PERMISSION, stage))
            }
            stage = ScreenRecordingStage.CONFIGURE_MICROPHONE
            if (request.microphone && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw ScreenRecordingFailureException(known(MICROPHONE_PERMISSION, stage))
            }

            stage = ScreenRecordingStage.PREPARE_NOTIFICATION
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, "录屏取证", NotificationManager.IMPORTANCE_LOW)
            )
            // The first foreground notification says preparing. `showControls` later replaces it
            // under the same id once the recorder reports it has started.
            val foreground = notification("录屏取证准备中", "点此回到录屏", request.returnIntent)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "结束", stopAction(request.localCapture.id)).build())
                .build()
            stage = ScreenRecordingStage.ENTER_FOREGROUND
            // Q and later need an explicit media-projection type. The microphone type is added
            // only on R and later, and only when audio was requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    ONGOING_NOTIFICATION,
                    foreground,
                    if (request.microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    } else {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    }
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(ONGOING_NOTIFICATION, foreground)
            }
            inForeground = true
            // The stage goes back to PREPARE_NOTIFICATION, so a failure while cancelling the old
            // result notification is reported under that stage.
            stage = ScreenRecordingStage.PREPARE_NOTIFICATION
            // Clears the result notification left by a previous session.
            notifications.cancel(RESULT_NOTIFICATION)
            openScreen = request.returnIntent

            // Receives the recorder's start time and shows the controls on the main thread.
            val controlsShown: (Long) -> Unit = { start -> main.post { showControls(start) } }
            // `projectionRevoked` decides whether the user is brought back to the app.
            val finalizing: (Boolean) -> Unit = { projectionRevoked ->
                verificationGate.seal(request.localCapture.id)
                main.post { beginFinalizing(projectionRevoked) }
            }
            // The gate may replace the recorder's result. The codec mode preferences are updated
            // only when the published state is Finished and a size was reported.
            val finished: (ScreenRecordingState, CodecVideoSize?) -> Unit = { result, size ->
                val published = verificationGate.finish(request.localCapture.id, result)
                if (published is ScreenRecordingState.Finished && size != null) {
                    CodecModePreferences(this).validatedOutput(size.compatibilityMode)
                }
                main.post { finish(published) }
            }
            ProjectionRecording(
                context = this,
                worker = worker,
                capture = request.localCapture,
                enforceEnvironment = request.enforceEnvironment,
                microphone = request.microphone,
                onStarted = controlsShown,
                onFinalizing = finalizing,
                onFinished = finished
            ).also {
                // `active` is assigned only after `start` returns; if `start` throws, the catch
                // block fails the session with `active` still null.
                it.start(request.consent)
                active = it
            }
        } catch (error: Exception) {
            Log.w(TAG, "Unable to enter foreground for screen recording", error)
            // Cleans up the capture directory, then the failure goes through `finish`, so
            // foreground is dropped and the state becomes Failed.
            localCapture?.let(::removeEmptyScreenCaptureDirectory)
            val failure = screenRecordingFailure(error, stage)
            finish(ScreenRecordingState.Failed(failure.message, failure = failure))
        }
    }

    private fun showControls(startedElapsedMillis: Long) {
        // Posted controls can arrive after finalizing began or the service was destroyed; showing
        // them then would leave an orphan overlay.
        if (destroyed || active == null || mutableState.value == ScreenRecordingState.Finalizing) return
        try {
            // Replaces the preparing notification under the same ongoing id. A SecurityException
            // here is only logged and the recording continues.
            openScreen?.let { returnIntent ->
                notifications.notify(
                    ONGOING_NOTIFICATION,
                    notification("录屏取证进行中", "点此回到录屏", returnIntent)
                        .setOngoing(true)
                        .addAction(
                            Notification.Action.Builder(null, "结束", stopAction(checkNotNull(active).capture.id)).build()
                        )
                        .build()
                )
            }
        } catch (_: SecurityException) {
            Log.w(TAG, "Unable to update screen recording notification")
        }

        try {
            overlay = ScreenRecordingOverlay(
                this,
                onReturn = { returnToRecording() },
                onStop = {
                    returnToRecording()
                    active?.let { current ->
                        verificationGate.seal(current.capture.id)
                        current.stop()
                    }
                }
            )
            startedAt = startedElapsedMillis
            // Runs immediately to show the current time, then keeps rescheduling itself.
            tick.run()
        } catch (error: Exception) {
            Log.w(TAG, "Unable to show screen recording controls", error)
            // If overlay permission was withdrawn after the pre-check, the failure is reported as
            // OVERLAY_PERMISSION. If the check itself throws, the general classification is used.
            val overlayDenied = runCatching { !Settings.canDrawOverlays(this) }.getOrDefault(false)
            val failure = if (overlayDenied) {
                known(OVERLAY_PERMISSION, ScreenRecordingStage.SHOW_OVERLAY)
            } else {
                screenRecordingFailure(error, ScreenRecordingStage.SHOW_OVERLAY)
            }
            // Stops the recording with this failure; the `finished` callback then completes the
            // teardown.
            active?.stop(failure)
        }
    }

    internal fun returnToRecording() {
        // Returns quietly after `finish` has cleared `openScreen`; a launch failure is only
        // logged.
        val returnIntent = openScreen ?: return
        try {
            startActivity(returnIntent)
        } catch (error: Exception) {
            Log.w(TAG, "Unable to reopen screen recording", error)
        }
    }

    private fun beginFinalizing(projectionRevoked: Boolean) {
        mutableState.value = ScreenRecordingState.Finalizing
        // Brings the user back only for a projection revocation while the overlay is shown and the
        // device is interactive and unlocked; otherwise only the controls are removed.
        if (projectionRevoked && overlay != null &&
            getSystemService(PowerManager::class.java)?.isInteractive == true &&
            getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == false
        ) {
            returnToRecording()
        }
        removeControls()
    }

    private fun removeControls() {
        // Cancels the pending tick first, so it can't update an overlay that is being removed.
        main.removeCallbacks(tick)
        try {
            overlay?.remove()
        } catch (error: IllegalArgumentException) {
            Log.w(TAG, "Screen recording controls were already removed", error)
        }
        overlay = null
    }

    private fun finish(state: ScreenRecordingState) {
        removeControls()
        active = null
        // After `onDestroy` the service is already stopping, so only the recorder thread, which
        // `onDestroy` kept alive for the active recording, is quit here.
        if (!destroyed) {
            // Android ends the app when a service started with startForegroundService stops before
            // startForeground, so a start that failed earlier enters the foreground here first.
            if (!inForeground) {
                try {
                    notifications.createNotificationChannel(NotificationChannel(CHANNEL, "录屏取证", NotificationManager.IMPORTANCE_LOW))
                    val bare = Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_camera).build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(ONGOING_NOTIFICATION, bare, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                    } else {
                        @Suppress("DEPRECATION")
                        startForeground(ONGOING_NOTIFICATION, bare)
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Unable to enter foreground before stopping", error)
                }
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
            stopSelf()
        } else {
            recorderThread.quitSafely()
        }
        val completedReturn = openScreen
        openScreen = null
        completedReturn?.let { returnIntent ->
            val (title, message) = if (state is ScreenRecordingState.Failed) {
                "录屏取证已结束" to state.message
            } else {
                "录屏已保存" to "点此查看录屏"
            }
            try {
                notifications.notify(
                    RESULT_NOTIFICATION,
                    notification(title, message, returnIntent).setAutoCancel(true).build()
                )
            } catch (error: SecurityException) {
                Log.w(TAG, "Unable to post screen recording result notification", error)
            }
        }
        // Published last, so observers see the final state only after notifications and teardown
        // are done.
        mutableState.value = state
    }

    override fun onDestroy() {
        destroyed = true
        // Controls go first. The active recording is then stopped as SERVICE_INTERRUPTED, and its
        // `finished` callback later reaches `finish` with `destroyed` set.
        removeControls()
        val current = active
        current?.let { recording ->
            verificationGate.seal(recording.capture.id)
            recording.stop(known(SERVICE_INTERRUPTED, ScreenRecordingStage.SERVICE_LIFECYCLE))
        }
        // With a recording running, the thread must outlive the service so the recorder can
        // finish; `finish` quits it then.
        if (current == null) recorderThread.quitSafely()
        super.onDestroy()
    }

    private fun notification(title: String, text: String, returnIntent: Intent): Notification.Builder {
        // Request code 0 and FLAG_UPDATE_CURRENT mean every notification from this service shares
        // one PendingIntent, whose extras are refreshed to the latest return intent.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            returnIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
    }

    /**
     * The data URI holds the capture id. PendingIntents for different captures therefore differ by
     * Intent equality, even though they share request code 0.
     */
    private fun stopAction(captureId: String): PendingIntent = PendingIntent.getService(
        this,
        0,
        Intent(this, ScreenRecordingService::class.java).setAction(ACTION_STOP)
            .setData(Uri.fromParts("csj-screen-recording", captureId, null))
            .putExtra(EXTRA_ID, captureId),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * API 33 and later use the type-checked `getParcelableExtra`; older releases fall back to the
     * untyped form.
     */
    private fun Intent.intentExtra(name: String): Intent? = if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(name, Intent::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    }

    companion object {
        private const val TAG = "ScreenRecordingService"
        private const val CHANNEL = "screen_recording"
        private const val ONGOING_NOTIFICATION = 0x43534a01
        private const val RESULT_NOTIFICATION = 0x43534a02
        private const val ACTION_START = "com.velbero.csj.capture.screen.START"
        private const val ACTION_STOP = "com.velbero.csj.capture.screen.STOP"
        private const val EXTRA_CONSENT = "consent"
        private const val EXTRA_RETURN = "return"
        private const val EXTRA_ID = "id"
        private const val EXTRA_FILE = "file"
        private const val EXTRA_MICROPHONE = "microphone"
        private const val EXTRA_ENFORCE_ENVIRONMENT = "enforce_environment"

        /**
         * Lives in the companion, so the state is shared across service instances and callers for
         * the whole process.
         */
        private val mutableState = MutableStateFlow<ScreenRecordingState>(ScreenRecordingState.Idle)
        val state: StateFlow<ScreenRecordingState> = mutableState.asStateFlow()
        private val verificationGate = ScreenVerificationGate()
        val verification = verificationGate.state

        fun start(
            context: Context,
            returnIntent: Intent,
            consent: Intent,
            capture: LocalScreenCapture,
            microphone: Boolean,
            enforceEnvironment: Boolean = false
        ): Boolean {
            // The atomic Idle-to-Starting move lets only one caller start a session. It returns
            // false while another session runs or its result hasn't been cleared.
            if (!mutableState.compareAndSet(ScreenRecordingState.Idle, ScreenRecordingState.Starting)) return false
            verificationGate.start(capture.id)
            val launch = Intent(context, ScreenRecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_CONSENT, consent)
                .putExtra(EXTRA_RETURN, returnIntent)
                .putExtra(EXTRA_ID, capture.id)
                .putExtra(EXTRA_FILE, capture.file.path)
                .putExtra(EXTRA_MICROPHONE, microphone)
                .putExtra(EXTRA_ENFORCE_ENVIRONMENT, enforceEnvironment)
            return try {
                context.startForegroundService(launch)
                true
            } catch (error: Exception) {
                Log.w(TAG, "Android rejected foreground recording start", error)
                // If the service can't be launched, `startRecording` never runs, so cleanup and
                // the Failed state are handled here.
                removeEmptyScreenCaptureDirectory(capture)
                val failure = screenRecordingFailure(error, ScreenRecordingStage.START_SERVICE)
                mutableState.value = ScreenRecordingState.Failed(failure.message, failure = failure)
                false
            }
        }

        fun stop(context: Context, captureId: String? = null) {
            // Stop requests are honoured only while Starting or Recording, and only for the
            // capture the gate reports as active.
            if (state.value !is ScreenRecordingState.Starting && state.value !is ScreenRecordingState.Recording) return
            val activeCaptureId = verification.value.captureId ?: return
            if (captureId != null && captureId != activeCaptureId) return
            // The gate is sealed before the intent is sent, so it is closed even if the system
            // rejects the service call.
            verificationGate.seal(activeCaptureId)
            try {
                context.startService(
                    Intent(context, ScreenRecordingService::class.java)
                        .setAction(ACTION_STOP)
                        .putExtra(EXTRA_ID, activeCaptureId)
                )
            } catch (error: IllegalStateException) {
                Log.w(TAG, "Android rejected screen recording stop request", error)
            }
        }

        fun beginWechatVerification(captureId: String): ScreenVerificationAttempt? {
            // Verification may begin only while recording; otherwise null is returned and no
            // attempt exists.
            if (state.value !is ScreenRecordingState.Recording) return null
            return verificationGate.begin(captureId)
        }

        fun completeWechatVerification(
            context: Context?,
            attempt: ScreenVerificationAttempt,
            result: WechatVerificationResult
        ): Boolean {
            if (!verificationGate.resolve(attempt, result)) return false
            // A signature mismatch ends the recording of the capture the attempt belongs to; other
            // results only resolve the attempt, so they need no context.
            if (result == WechatVerificationResult.SIGNATURE_MISMATCH) {
                context?.let { stop(it, attempt.captureId) }
            }
            return true
        }

        fun cancelWechatVerification(attempt: ScreenVerificationAttempt) {
            verificationGate.cancel(attempt)
        }

        fun canOpenWechat(captureId: String): Boolean = verificationGate.permitsLaunch(captureId)

        fun canPreview(captureId: String): Boolean = verificationGate.permitsPreview(captureId)

        fun clearResult() {
            val completed = mutableState.value
            // `compareAndSet` keeps a start that wins the race between the read and the write from
            // being overwritten. The gate is cleared only when this call did the reset.
            if ((completed is ScreenRecordingState.Finished || completed is ScreenRecordingState.Failed) &&
                mutableState.compareAndSet(completed, ScreenRecordingState.Idle)
            ) {
                verificationGate.clear()
            }
        }
    }
}
