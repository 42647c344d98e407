/*
 * Shows a CameraX preview inside Compose and hands the caller a CameraXController only while the
 * camera is open and the preview is streaming. A DisposableEffect keyed on the PreviewView and
 * lifecycle owner gets the camera provider, picks a camera and binds preview plus image capture.
 * LiveData observers then switch readiness on and off. An orientation listener keeps the latest
 * image rotation in a local variable that the controller reads. Disposal stops the listener,
 * removes the observers, reports null and unbinds the two use cases.
 */
package com.velbero.csj.capture.device

import android.util.Log
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.core.CameraState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner

private const val TAG = "CsjCamera"

@Composable
fun CameraPreview(
    onController: (CameraController?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Calls the full overload with a no-op error handler, so the back camera is used and flash
    // starts as PhotoFlashMode.OFF.
    CameraPreview(onController = onController, modifier = modifier, onError = {})
}

@Composable
fun CameraPreview(
    onController: (CameraController?) -> Unit,
    modifier: Modifier,
    onError: (String) -> Unit,
    front: Boolean = false,
    flashMode: PhotoFlashMode? = PhotoFlashMode.OFF,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These rememberUpdatedState holders let the provider listener and observers, which outlive
    // recompositions, always call the newest lambdas and read the newest flash mode without
    // restarting the effect.
    val currentOnController by rememberUpdatedState(onController)
    val currentOnError by rememberUpdatedState(onError)
    val currentFlashMode by rememberUpdatedState(flashMode)
    // A change of front builds a new PreviewView, and that new view is also a key of the
    // DisposableEffect, so the old binding is disposed and a new camera is bound.
    val previewView = remember(context, front) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }
    }
    // Holds a controller only while it is ready. It is reset to a fresh null state whenever the
    // view or lifecycle owner changes.
    val activeController = remember(previewView, lifecycleOwner) { mutableStateOf<CameraXController?>(null) }

    // key forces AndroidView to run its factory again for each new PreviewView instance instead of
    // keeping the old view.
    key(previewView) {
        AndroidView(
            factory = { previewView },
            modifier = modifier,
        )
    }
    // Runs after every successful recomposition, so a changed flashMode argument reaches the
    // active controller without rebinding.
    SideEffect { activeController.value?.applyFlashMode() }

    DisposableEffect(previewView, lifecycleOwner) {
        // Set in onDispose so that a provider future finishing late does not bind a camera for a
        // disposed composition.
        var disposed = false
        var providerInstance: ProcessCameraProvider? = null
        var controller: CameraXController? = null
        var removeStateObservers: (() -> Unit)? = null
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val preview = Preview.Builder().build()
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(ImageCapture.FLASH_MODE_OFF)
            .build()
        // Stays null until the sensor reports an orientation, and goes back to null when the
        // orientation becomes unknown.
        var imageRotation: Int? = null
        // Maps the physical device orientation to the matching surface rotation for captured images.
        val listener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                imageRotation = when {
                    orientation == ORIENTATION_UNKNOWN -> null
                    // For example, a reading of 90 gives ROTATION_270, while 0..44 and 315..359
                    // fall through to ROTATION_0.
                    orientation in 45..134 -> Surface.ROTATION_270
                    orientation in 135..224 -> Surface.ROTATION_180
                    orientation in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
            }
        }.also { if (it.canDetectOrientation()) it.enable() }
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Clears any controller from a previous binding before the new provider is ready.
        currentOnController(null)
        providerFuture.addListener({
            if (disposed) return@addListener
            try {
                val provider = providerFuture.get()
                val hasBack = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                val hasFront = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                if (!hasBack && !hasFront) {
                    currentOnError("设备没有可用的前置或后置相机")
                    return@addListener
                }
                // Parsed as (front && hasFront) || !hasBack. A front request on a device with no
                // front camera falls back to the back camera, and a device with only a front
                // camera always uses it.
                val useFront = front && hasFront || !hasBack
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
                // The surface provider is attached before binding, so the first frames have a
                // target.
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
                providerInstance = provider
                controller = CameraXController(
                    capture = imageCapture,
                    cameraControl = camera.cameraControl,
                    mainExecutor = mainExecutor,
                    isFront = useFront,
                    canFlip = hasFront && hasBack,
                    hasFlash = camera.cameraInfo.hasFlashUnit(),
                    requestedFlashMode = { currentFlashMode ?: PhotoFlashMode.OFF },
                    targetRotation = { imageRotation ?: previewView.display?.rotation ?: Surface.ROTATION_0 },
                )
                val cameraState = camera.cameraInfo.cameraState
                val streamState = previewView.previewStreamState
                // Ready needs both conditions. During reopen or a stream stall the caller receives
                // null, and receives the controller again once both hold.
                val updateReady: () -> Unit = {
                    val ready = cameraState.value?.type == CameraState.Type.OPEN &&
                        streamState.value == PreviewView.StreamState.STREAMING
                    controller?.ready = ready
                    activeController.value = if (ready) controller else null
                    currentOnController(activeController.value)
                }
                val cameraStateObserver = Observer<CameraState> { state ->
                    updateReady()
                    if (state.error != null) currentOnError("相机暂时不可用，请重新进入拍照")
                }
                val streamStateObserver = Observer<PreviewView.StreamState> { updateReady() }
                // Kept so onDispose can detach the observers at once rather than waiting for the
                // lifecycle owner to be destroyed.
                removeStateObservers = {
                    cameraState.removeObserver(cameraStateObserver)
                    streamState.removeObserver(streamStateObserver)
                }
                cameraState.observe(lifecycleOwner, cameraStateObserver)
                streamState.observe(lifecycleOwner, streamStateObserver)
            } catch (e: Exception) {
                Log.w(TAG, "Unable to start CameraX", e)
                currentOnController(null)
                currentOnError("无法启动相机，请检查相机权限后重试")
            }
        }, mainExecutor)
        onDispose {
            disposed = true
            listener.disable()
            removeStateObservers?.invoke()
            controller?.ready = false
            activeController.value = null
            currentOnController(null)
            // Unbinds only this effect's preview and capture use cases, leaving anything else
            // bound to the shared provider in place.
            providerInstance?.unbind(preview, imageCapture)
        }
    }
}
