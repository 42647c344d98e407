/*
 * Shows a CameraX preview inside Compose with a VideoCapture bound beside it, and hands the caller
 * a VideoCameraController while the camera is open and the preview streams, as CameraPreview does
 * for photos. A change of lens or quality builds a new PreviewView and binds again. visible only
 * hides the picture: the camera stays bound, so a running recording goes on.
 */
package com.velbero.csj.capture.device

import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Composable that binds the camera for the given lens and quality. The effect below is keyed on
 * the PreviewView, and that view is remembered per context, front and quality, so changing either
 * option disposes the old binding and binds again. onController receives null at each rebind, on
 * dispose and whenever the camera is not both open and streaming.
 */
@Composable
fun VideoCameraPreview(
    quality: VideoQuality,
    front: Boolean,
    modifier: Modifier,
    onController: (VideoCameraController?) -> Unit,
    onError: (String) -> Unit,
    visible: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The provider listener and the LiveData observers outlive the composition that created them,
    // so they read the latest callbacks through these holders rather than the ones captured when
    // the effect started.
    val currentOnController by rememberUpdatedState(onController)
    val currentOnError by rememberUpdatedState(onError)
    val previewView = remember(context, front, quality) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }
    }
    // AndroidView runs its factory once per instance, so keying it on the view swaps in the new
    // PreviewView; without the key a rebuilt view would never be attached.
    key(previewView) {
        AndroidView(
            factory = { previewView },
            modifier = modifier,
            update = { it.visibility = if (visible) View.VISIBLE else View.INVISIBLE },
        )
    }

    // Keyed on the view and the lifecycle owner, so each new view or owner gets its own use cases
    // and its own unbind.
    DisposableEffect(previewView, lifecycleOwner) {
        // The provider future can complete after dispose; the listener checks this flag and then
        // binds nothing.
        var disposed = false
        // These three are filled only after a successful bind, so onDispose unbinds and detaches
        // nothing when binding failed or never ran.
        var providerInstance: ProcessCameraProvider? = null
        var controller: CameraXVideoController? = null
        var removeStateObservers: (() -> Unit)? = null
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val preview = Preview.Builder().build()
        // The recorder asks for the enum's quality first, then any lower one, then a higher one.
        // For example HIGH asks for FHD; a camera without FHD records HD or lower, and only a
        // camera with nothing lower goes higher.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(quality.quality, FallbackStrategy.lowerQualityOrHigherThan(quality.quality)),
            )
            .build()
        val videoCapture = VideoCapture.withOutput(recorder)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Cleared at once, so the caller never keeps the previous binding's controller while the
        // new one is being set up.
        currentOnController(null)
        // The listener runs on the main executor, where CameraX binding has to happen.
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
                // A front request without a front camera falls back to the back one, and a device
                // with only a front camera always uses it.
                val useFront = front && hasFront || !hasBack
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
                // The surface provider is attached before binding, so the first preview frames go
                // to this view.
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // Only preview and videoCapture are bound here, and dispose unbinds just these
                // two.
                val camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
                providerInstance = provider
                // canFlip is true only when both lenses exist; canTorch comes from the bound
                // camera's flash unit.
                val bound = CameraXVideoController(
                    context = context.applicationContext,
                    videoCapture = videoCapture,
                    cameraControl = camera.cameraControl,
                    previewView = previewView,
                    mainExecutor = mainExecutor,
                    frontFacing = useFront,
                    canFlip = hasFront && hasBack,
                    canTorch = camera.cameraInfo.hasFlashUnit(),
                )
                controller = bound
                val cameraState = camera.cameraInfo.cameraState
                val streamState = previewView.previewStreamState
                // The caller holds a controller only while the camera is open and streaming.
                val updateReady: () -> Unit = {
                    val ready = cameraState.value?.type == CameraState.Type.OPEN &&
                        streamState.value == PreviewView.StreamState.STREAMING
                    currentOnController(if (ready) bound else null)
                }
                // Both observers re-evaluate readiness on every change. A camera-state error also
                // reports a message, while the controller is withdrawn only by the state type.
                val cameraStateObserver = Observer<CameraState> { state ->
                    updateReady()
                    if (state.error != null) currentOnError("相机暂时不可用，请重新进入录像")
                }
                val streamStateObserver = Observer<PreviewView.StreamState> { updateReady() }
                // Kept so onDispose can detach the observers. Observing with lifecycleOwner would
                // otherwise keep them alive across rebinds until the owner is destroyed.
                removeStateObservers = {
                    cameraState.removeObserver(cameraStateObserver)
                    streamState.removeObserver(streamStateObserver)
                }
                // LiveData hands its current value to a new active observer, so readiness is
                // worked out right away.
                cameraState.observe(lifecycleOwner, cameraStateObserver)
                streamState.observe(lifecycleOwner, streamStateObserver)
            } catch (e: Exception) {
                Log.w("CsjVideo", "Unable to start CameraX", e)
                currentOnController(null)
                currentOnError("无法启动录像相机，请检查相机权限后重试")
            }
        }, mainExecutor)
        onDispose {
            // The order matters. First the flag stops a pending listener. Then the observers are
            // detached so no late update hands the controller out again. Then the controller's
            // bound flag is cleared and the caller gets null. Unbinding comes last.
            disposed = true
            removeStateObservers?.invoke()
            controller?.bound = false
            currentOnController(null)
            providerInstance?.unbind(preview, videoCapture)
        }
    }
}
