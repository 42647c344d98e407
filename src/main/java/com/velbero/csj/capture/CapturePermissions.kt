/*
 * Takes a snapshot of capture permission grants from a Context and derives which capture modes may
 * proceed. The required set is camera plus storage, video adds the microphone, and audio needs
 * storage and microphone but not the camera.
 */
package com.velbero.csj.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import com.velbero.csj.data.files.EvidenceStorageAccess

internal data class CapturePermissions(
    val camera: Boolean,
    val storage: Boolean,
    val location: Boolean,
    val microphone: Boolean,
) {
    val requiredGranted: Boolean get() = camera && storage
    val videoGranted: Boolean get() = requiredGranted && microphone
    val audioGranted: Boolean get() = storage && microphone

    companion object {
        fun read(context: Context): CapturePermissions = CapturePermissions(
            camera = context.granted(Manifest.permission.CAMERA),
            storage = EvidenceStorageAccess.isGranted(context),
            location = context.granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                context.granted(Manifest.permission.ACCESS_COARSE_LOCATION),
            microphone = context.granted(Manifest.permission.RECORD_AUDIO),
        )

        private fun Context.granted(permission: String): Boolean =
            checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
