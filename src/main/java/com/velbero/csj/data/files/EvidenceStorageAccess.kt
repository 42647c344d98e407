/*
 * Decides which storage permission the app needs on each Android version, whether it is held, and
 * which settings screens can grant it.
 */
package com.velbero.csj.data.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

object EvidenceStorageAccess {
    /**
     * A runtime permission exists to request only before Android 11; from then on access comes
     * from the all-files settings screens, so this is null.
     */
    val runtimePermission: String?
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        } else {
            null
        }

    fun isGranted(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        // On Android 10 the write permission alone is not enough; legacy external storage must
        // also be in effect.
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy())
    }

    fun settingsIntents(context: Context): List<Intent> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            emptyList()
        } else {
            listOf(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.fromParts("package", context.packageName, null),
                ),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            )
        }
}
