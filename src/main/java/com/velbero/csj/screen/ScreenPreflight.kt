/*
 * The checks around a screen-sharing consent: the environment preflight before it is asked, the
 * network and permission reads after it, and the cleanup of a capture the service never took.
 */
package com.velbero.csj.screen

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.LocalScreenCapture

import kotlin.jvm.internal.Ref

/**
 * The reason the environment blocks a recording, or null: no network, or, unless the debug mock
 * environment is on, the first recording-integrity check that is not passed.
 */
internal fun screenPreflight(app: Context, platform: PlatformChecks, mockEnvironment: Boolean): String? {
    if (screenNetwork(app) == null) return "当前未联网，请联网后再开始录屏"
    if (mockEnvironment) return null
    return platform.recordingIntegrity().firstOrNull { it.status != IntegrityStatus.PASS }?.explanation
}

/** The active network when it reaches the internet, else null. */
internal fun screenNetwork(app: Context): Network? {
    val manager = app.getSystemService(ConnectivityManager::class.java) ?: return null
    return manager.activeNetwork?.takeIf {
        manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}

internal fun Context.granted(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/** Discards a capture the recording service never took; a failure is only logged. */
internal suspend fun finishCapture(
    allocated: Ref.ObjectRef<LocalScreenCapture?>,
    repository: EvidenceRepository,
    accountId: String,
) {
    ConsentDiscardScreen(allocated, repository, accountId)()?.onFailure {
        Log.w("CsjScreenSetup", "Unable to discard unused screen capture", it)
    }
}
