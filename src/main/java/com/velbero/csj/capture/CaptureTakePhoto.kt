/*
 * A function object that forwards a CameraController to CaptureViewModel.takePhoto, for use
 * wherever a (CameraController) -> Unit callback is expected.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.CameraController

internal class CaptureTakePhoto(
    private val viewModel: CaptureViewModel,
) : (CameraController) -> Unit {
    override fun invoke(cameraController: CameraController) {
        viewModel.takePhoto(cameraController)
    }
}
