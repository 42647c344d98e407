/*
 * Runs one screen recording on a single worker Handler. start posts a setup sequence that checks
 * the environment, sizes the capture from the default display, obtains the projection, creates the
 * output file, prepares and starts the encoder, and finally mirrors the screen into the encoder's
 * input surface. Every way out (a setup exception, stop, projection revocation, an encoder stop or
 * a failed periodic environment check) leads to beginFinalization. That method either completes at
 * once or stops the encoder and waits for encoderStopped. complete releases everything exactly
 * once, picks the terminal state and hands it to onFinished. stop touches only the atomics before
 * posting its work to the worker.
 */
package com.velbero.csj.capture.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.view.Display

import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.data.files.LocalScreenCapture
import com.velbero.csj.data.files.probeScreenRecording

import java.io.FileDescriptor
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Owns one MediaProjection screen recording from consent to its terminal state. */
internal class ProjectionRecording(
    private val context: Context,
    private val worker: Handler,
    val capture: LocalScreenCapture,
    private val microphone: Boolean,
    enforceEnvironment: Boolean,
    private val onStarted: (startedAtElapsedRealtime: Long) -> Unit,
    private val onFinalizing: (projectionRevoked: Boolean) -> Unit,
    private val onFinished: (ScreenRecordingState, CodecVideoSize?) -> Unit,
) {
    /**
     * Supplies the capture size through read().selectSize and is notified of encoder failures and
     * of invalid output.
     */
    private val modes = CodecModePreferences(context)

    /** Null when environment enforcement is disabled. */
    private val environment = if (enforceEnvironment) PlatformChecks(context) else null
    /**
     * Set by stop from any thread and by finalization; setup checks it between steps so a stop
     * during setup aborts at the next checkpoint, and it also suppresses the onStarted report.
     */
    private val stopRequested = AtomicBoolean()
    /**
     * Holds the first failure passed to stop; it is used whenever no earlier failure was recorded.
     */
    private val externalFailure = AtomicReference<ScreenRecordingFailure?>()

    /**
     * Read by the projection callback and the monitor; once true, every entry point returns
     * without effect.
     */
    @Volatile
    private var completed = false
    /**
     * True once finalization has begun, so the encoder is stopped at most once and the monitor
     * stops rescheduling.
     */
    private var finalizing = false

    /**
     * Advanced before each setup step, so an exception is labelled with the step that threw.
     */
    private var stage: ScreenRecordingStage = ScreenRecordingStage.CHECK_ENVIRONMENT
    /**
     * Reported to onFinished even on failure; it stays null if setup failed before a size was
     * chosen.
     */
    private var selectedSize: CodecVideoSize? = null
    private var projection: MediaProjection? = null
    private var output: FileDescriptor? = null
    /** Set once this recording created the output file; only then may a failed recording delete it. */
    private var ownsOutput = false
    private var display: VirtualDisplay? = null
    private var encoder: CodecScreenEncoder? = null
    private var primaryFailure: ScreenRecordingFailure? = null
    private var environmentBlock: String? = null
    /**
     * Elapsed-realtime of the first encoding callback; null means nothing was encoded, so complete
     * never tries to publish the file.
     */
    private var startedAt: Long? = null

    /**
     * Re-checks the environment every 1000 ms while recording; it is scheduled only when
     * enforcement is enabled, and finalization removes any pending run.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (!finalizing && !completed) {
                val observed = checkedEnvironment()
                if (observed.block != null || observed.failure != null) {
                    beginFinalization(failure = observed.failure, block = observed.block)
                } else {
                    worker.postDelayed(this, 1000L)
                }
            }
        }
    }

    /**
     * A projection stopped by the system ends the recording with projectionRevoked true, which is
     * forwarded to onFinalizing.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            if (!completed) beginFinalization(projectionRevoked = true)
        }
    }

    /** Acquires the projection and starts recording on the worker thread. */
    fun start(consent: Intent) {
        // Setup runs on the worker so it is serialized with the callbacks, the monitor and
        // finalization.
        worker.post {
            // stop may already have been called before this runnable got to run.
            if (stopRequested.get()) {
                beginFinalization(failure = externalFailure.get())
                return@post
            }
            try {
                // Checked before any resource is acquired; a block here completes immediately
                // because no encoder exists yet.
                val check = checkedEnvironment()
                if (check.block != null || check.failure != null) {
                    beginFinalization(failure = check.failure, block = check.block)
                    return@post
                }

                stage = ScreenRecordingStage.READ_DISPLAY
                val size = recordingSize().also { selectedSize = it }
                stage = ScreenRecordingStage.ACQUIRE_PROJECTION
                // A null projection becomes a PROJECTION_PERMISSION failure through the catch
                // block below.
                val acquiredProjection = context.getSystemService(MediaProjectionManager::class.java)
                    ?.getMediaProjection(Activity.RESULT_OK, consent)
                    ?: throw ScreenRecordingFailureException(
                        ScreenRecordingFailures.known(ScreenRecordingFailureKind.PROJECTION_PERMISSION, stage),
                    )
                projection = acquiredProjection
                // Register before opening the output and creating the display.
                acquiredProjection.registerCallback(projectionCallback, worker)

                stage = ScreenRecordingStage.OPEN_OUTPUT
                // O_EXCL makes the open fail if the file already exists, and O_NOFOLLOW refuses a
                // symlink, so ownsOutput stays false and complete will not delete a file this
                // recording did not create.
                val newOutput = Os.open(
                    capture.file.absolutePath,
                    OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_WRONLY or
                            OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
                    OsConstants.S_IRUSR or OsConstants.S_IWUSR,
                )
                ownsOutput = true
                output = newOutput

                stage = ScreenRecordingStage.SELECT_ENCODERS
                // Only the first encoding callback records a start time, and only while no stop is
                // pending.
                val newEncoder = CodecScreenEncoder(
                    context = context,
                    worker = worker,
                    microphone = microphone,
                    onFirstVideoSample = {
                        if (!finalizing && !stopRequested.get() && startedAt == null) {
                            val elapsed = SystemClock.elapsedRealtime()
                            startedAt = elapsed
                            onStarted(elapsed)
                        }
                    },
                    onStopped = ::encoderStopped,
                )
                encoder = newEncoder
                newEncoder.prepare(
                    output = checkNotNull(output),
                    width = size.width,
                    height = size.height,
                )
                // Checkpoint after prepare; since encoder is already set, finalization stops it
                // and waits for encoderStopped.
                if (stopRequested.get()) {
                    beginFinalization(failure = externalFailure.get())
                    return@post
                }
                stage = ScreenRecordingStage.START_ENCODERS
                newEncoder.start()
                if (stopRequested.get()) {
                    beginFinalization(failure = externalFailure.get())
                    return@post
                }

                stage = ScreenRecordingStage.CREATE_DISPLAY
                // Auto-mirroring feeds the screen into the encoder's input surface at the chosen
                // size; a null display becomes DISPLAY_UNAVAILABLE.
                val created = acquiredProjection.createVirtualDisplay(
                    VIRTUAL_DISPLAY_NAME,
                    size.width,
                    size.height,
                    context.resources.displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    newEncoder.inputSurface,
                    null,
                    worker,
                ) ?: throw ScreenRecordingFailureException(
                    ScreenRecordingFailures.known(ScreenRecordingFailureKind.DISPLAY_UNAVAILABLE, stage),
                )
                display = created
                stage = ScreenRecordingStage.RECORDING
                if (environment != null) worker.postDelayed(monitor, 1000L)
            } catch (error: Exception) {
                // While encoders are being set up, the encoder may report a more precise stage.
                val failureStage = when {
                    // For example, if prepare throws while stage is SELECT_ENCODERS and the
                    // encoder reports its own stage, that stage is used; if the constructor threw,
                    // encoder is null and SELECT_ENCODERS stands.
                    stage == ScreenRecordingStage.SELECT_ENCODERS ||
                            stage == ScreenRecordingStage.START_ENCODERS -> encoder?.stage ?: stage
                    else -> stage
                }
                // A non-null encoder means construction succeeded, so the failure is counted
                // against the encoder configuration.
                if (encoder != null) modes.encoderFailed()
                Log.w(TAG, "Unable to start screen recording at $failureStage", error)
                beginFinalization(failure = screenRecordingFailure(error, failureStage))
            }
        }
    }

    /** Requests a stop, optionally recording the failure that caused it. */
    fun stop(failure: ScreenRecordingFailure? = null) {
        // compareAndSet keeps the earliest failure; a null argument never clears one already
        // stored.
        failure?.let { externalFailure.compareAndSet(null, it) }
        // Set before posting so setup that is still running sees the stop at its next checkpoint.
        stopRequested.set(true)
        // Safe to post repeatedly, because beginFinalization only merges details after the first
        // call.
        worker.post { beginFinalization(failure = externalFailure.get()) }
    }

    private fun recordingSize(): CodecVideoSize {
        val physical = Point()
        // If the display manager or the default display is missing, the point stays 0×0 and
        // selectSize receives zeros.
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
            ?.getRealSize(physical)
        return modes.read().selectSize(physical.x, physical.y)
    }

    /**
     * Returns the first BLOCKED integrity explanation, or else a message when the active network
     * uses Wi-Fi transport; it returns null when enforcement is off.
     */
    internal fun environmentProblem(): String? {
        val environment = environment ?: return null
        environment.recordingIntegrity().firstOrNull {
            it.status == IntegrityStatus.BLOCKED
        }?.let { return it.explanation }

        try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val network = manager?.activeNetwork
            val capabilities = network?.let { manager?.getNetworkCapabilities(it) }
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                return "请关闭 Wi-Fi 并使用移动网络"
            }
        } catch (_: RuntimeException) {
            // Network state unavailable; report no problem.
        }
        return null
    }

    private fun checkedEnvironment(): ScreenRecordingEnvironmentCheck {
        // The result carries a block message, a failure and any error raised while checking.
        val observed = inspectScreenRecordingEnvironment(::environmentProblem)
        observed.error?.let {
            // The check result is still used; only log the error.
            Log.w(TAG, "Unable to check screen recording environment", it)
        }
        return observed
    }

    private fun beginFinalization(
        failure: ScreenRecordingFailure? = null,
        block: String? = null,
        projectionRevoked: Boolean = false,
    ) {
        if (completed) return
        // Keep the first failure; later calls can only add the environment block.
        if (primaryFailure == null) {
            // The first failure seen wins; a later stop failure fills in only when nothing was
            // recorded.
            primaryFailure = failure ?: externalFailure.get()
        }
        // A block is still merged when finalization is already under way.
        if (environmentBlock == null) environmentBlock = block
        if (finalizing) return

        finalizing = true
        // Setting the flag makes setup checkpoints bail out; removing the monitor prevents a
        // second environment-triggered finalization.
        stopRequested.set(true)
        worker.removeCallbacks(monitor)
        onFinalizing(projectionRevoked)

        // A plain stop with no failure and no block runs one last check, so a block that appeared
        // since the last monitor tick still marks the outcome.
        if (primaryFailure == null && environmentBlock == null) {
            val environment = checkedEnvironment()
            primaryFailure = environment.failure
            environmentBlock = environment.block
        }
        // No encoder means setup failed or stopped before the encoder existed, so there is nothing
        // to wait for.
        val activeEncoder = encoder
        if (activeEncoder == null) {
            complete()
            return
        }
        // The encoder reports back through encoderStopped, which completes the recording.
        activeEncoder.stop()
    }

    /**
     * Called by the encoder through onStopped, both after a requested stop and when it stops on
     * its own; it always ends in complete.
     */
    internal fun encoderStopped(error: Throwable?, failedStage: ScreenRecordingStage) {
        if (completed) return
        if (error != null) {
            modes.encoderFailed()
            // An encoder error becomes the primary failure only if nothing failed earlier.
            if (primaryFailure == null) primaryFailure = screenRecordingFailure(error, failedStage)
            Log.w(TAG, "Screen encoder stopped at $failedStage", error)
        }
        // For a stop the encoder made on its own, this performs the same bookkeeping
        // beginFinalization would have done.
        if (!finalizing) {
            finalizing = true
            stopRequested.set(true)
            worker.removeCallbacks(monitor)
            onFinalizing(false)
            if (primaryFailure == null) {
                val environment = checkedEnvironment()
                primaryFailure = environment.failure
                environmentBlock = environment.block
            }
        }
        complete()
    }

    private fun complete() {
        if (completed) return
        // Set before releasing, so any callback fired during release returns early.
        completed = true

        // Stop capture, close output, then publish or discard.
        releaseResource("release virtual display") { display?.release() }

        releaseResource("release encoder") { encoder?.release() }

        // Unregistered before stop so stopping the projection does not re-enter finalization
        // through onStop.
        releaseResource("unregister projection callback") {
            projection?.unregisterCallback(projectionCallback)
        }
        releaseResource("stop media projection") { projection?.stop() }
        // Detach before closing so the descriptor is never closed twice.
        val activeOutput = output
        output = null
        activeOutput?.let { descriptor ->
            try {
                // A close failure is recorded as FINALIZATION_FAILED at SYNC_OUTPUT only when
                // nothing failed earlier.
                Os.close(descriptor)
            } catch (error: Exception) {
                Log.w(TAG, "Unable to close original output", error)
                if (primaryFailure == null) {
                    primaryFailure = ScreenRecordingFailures.known(
                        ScreenRecordingFailureKind.FINALIZATION_FAILED,
                        ScreenRecordingStage.SYNC_OUTPUT,
                    )
                }
            }
        }
        display = null
        encoder = null
        projection = null

        // The outcome is Failed if any failure exists, unfinished if encoding never started, and
        // otherwise comes from completeOutput.
        val failure = primaryFailure ?: externalFailure.get()
        var outcome: ScreenRecordingState = when {
            failure != null -> ScreenRecordingState.Failed(
                message = failure.message,
                failure = failure,
            )
            startedAt == null -> unfinishedScreenRecording(
                recordingStarted = false,
                stopFailure = null,
            )
            else -> completeOutput()
        }
        // The file is deleted only when this recording created it and the outcome is Failed.
        if (ownsOutput && outcome is ScreenRecordingState.Failed) {
            try {
                Files.deleteIfExists(capture.file.toPath())
            } catch (error: Exception) {
                Log.w(TAG, "Unable to remove incomplete output", error)
            }
        }
        if (outcome is ScreenRecordingState.Failed) {
            removeEmptyScreenCaptureDirectory(capture)
        }

        val block = environmentBlock
        val sourceSize = selectedSize
        // A block turns a Finished result into Failed with originalRetained true; deletion already
        // ran above, so that file stays on the device, and a Failed result gets the block prefixed
        // to its message.
        if (block != null) {
            outcome = when (outcome) {
                is ScreenRecordingState.Finished -> ScreenRecordingState.Failed(
                    message = "$block。录屏已保留在本机，取证流程已停止",
                    originalRetained = true,
                )
                is ScreenRecordingState.Failed -> outcome.copy(message = "$block。${outcome.message}")
                else -> outcome
            }
        }
        // Reached exactly once per recording because completed guards entry.
        onFinished(outcome, sourceSize)
    }

    private fun completeOutput(): ScreenRecordingState {
        // completeScreenRecordingOutput reports each stage through the callback, so an exception
        // is labelled with the last stage reached.
        var failureStage: ScreenRecordingStage = ScreenRecordingStage.OPEN_OUTPUT
        return try {
            val durationMillis = completeScreenRecordingOutput(
                capture.file,
                { failureStage = it },
            ) { file ->
                probeScreenRecording(file, microphone).also { duration ->
                    if (!CodecRecordingPolicy.validDuration(duration)) {
                        // A duration the policy rejects fails the publish as INVALID_OUTPUT.
                        throw ScreenRecordingFailureException(
                            ScreenRecordingFailures.known(
                                ScreenRecordingFailureKind.INVALID_OUTPUT,
                                ScreenRecordingStage.VALIDATE_OUTPUT,
                            ),
                        )
                    }
                }
            }
            ScreenRecordingState.Finished(capture, durationMillis)
        } catch (error: Exception) {
            // modes hears about invalid output only when the last reported stage was
            // VALIDATE_OUTPUT.
            if (failureStage == ScreenRecordingStage.VALIDATE_OUTPUT) modes.invalidOutput()
            Log.w(TAG, "Unable to publish screen recording at $failureStage", error)
            val failure = screenRecordingFailure(error, failureStage)
            ScreenRecordingState.Failed(failure.message, failure = failure)
        }
    }

    /**
     * Logs and swallows the exception, returning false, so the caller continues with later steps.
     */
    private fun releaseResource(action: String, release: () -> Unit): Boolean = try {
        release()
        true
    } catch (error: Exception) {
        Log.w(TAG, "Unable to $action", error)
        false
    }

    private companion object {
        const val TAG = "ProjectionRecording"
        const val VIRTUAL_DISPLAY_NAME = "CSJ screen recording"
    }
}
