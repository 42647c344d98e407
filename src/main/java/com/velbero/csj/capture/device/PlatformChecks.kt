/*
 * Reads the device facts that capture depends on from the Android APIs. integrity() checks the
 * system before a photo or recording starts: root traces, USB debugging or an attached debugger,
 * and emulator builds. recordingIntegrity() adds a phone call in progress, which takes over the
 * microphone, and is re-read while a recording runs. hasActiveNetwork tells whether the active
 * network can reach the internet, and location asks the enabled providers for one fresh fix.
 */
package com.velbero.csj.capture.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.os.Debug
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.velbero.csj.data.GeoPoint
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class PlatformChecks(private val context: Context) {

    fun integrity(): List<IntegrityCheck> = listOf(
        checked("系统权限") {
            if (SU_PATHS.any { File(it).exists() } || Build.TAGS?.contains("test-keys") == true) {
                IntegrityStatus.BLOCKED to "检测到 Root 权限或测试签名系统，设备不符合取证条件"
            } else {
                IntegrityStatus.PASS to "未发现 Root 权限"
            }
        },
        checked("调试状态") {
            val adb = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
            if (adb || Debug.isDebuggerConnected()) {
                IntegrityStatus.BLOCKED to "USB 调试已开启或调试器已连接，请关闭后重新检测"
            } else {
                IntegrityStatus.PASS to "USB 调试未开启"
            }
        },
        checked("运行设备") {
            val emulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.HARDWARE in EMULATOR_HARDWARE ||
                Build.PRODUCT.startsWith("sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for")
            if (emulator) {
                IntegrityStatus.BLOCKED to "当前运行在模拟器中，请使用真实设备取证"
            } else {
                IntegrityStatus.PASS to "运行在真实设备上"
            }
        },
    )

    fun recordingIntegrity(): List<IntegrityCheck> = integrity() + checked("通话状态") {
        val mode = context.getSystemService(AudioManager::class.java)?.mode
            ?: return@checked IntegrityStatus.UNKNOWN to "无法读取通话状态"
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
            IntegrityStatus.BLOCKED to "通话中无法可靠录制，请结束通话后再取证"
        } else {
            IntegrityStatus.PASS to "当前没有进行中的通话"
        }
    }

    fun hasActiveNetwork(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Asks GPS and network providers, whichever are enabled, for a current fix; the first fix wins.
     * Null without location permission, with no enabled provider, when every provider answers
     * without a fix, or when none answers within timeoutMillis.
     */
    suspend fun location(timeoutMillis: Long = LOCATION_TIMEOUT_MILLIS): GeoPoint? {
        val granted = LOCATION_PERMISSIONS.any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        val manager = context.getSystemService(LocationManager::class.java)
        if (!granted || manager == null) return null
        val providers = LOCATION_PROVIDERS.filter(manager::isProviderEnabled)
        if (providers.isEmpty()) return null
        val signal = CancellationSignal()
        return try {
            withTimeoutOrNull(timeoutMillis) {
                suspendCancellableCoroutine { continuation ->
                    var unanswered = providers.size
                    providers.forEach { provider ->
                        LocationManagerCompat.getCurrentLocation(
                            manager,
                            provider,
                            signal,
                            ContextCompat.getMainExecutor(context),
                        ) { fix ->
                            unanswered -= 1
                            if (continuation.isActive && (fix != null || unanswered == 0)) {
                                continuation.resume(fix?.let { GeoPoint(it.latitude, it.longitude) })
                            }
                        }
                    }
                }
            }
        } catch (_: SecurityException) {
            null
        } finally {
            signal.cancel()
        }
    }

    /**
     * A check that cannot read its facts reports UNKNOWN, which also keeps capture from starting.
     */
    private fun checked(name: String, read: () -> Pair<IntegrityStatus, String>): IntegrityCheck = try {
        val (status, explanation) = read()
        IntegrityCheck(name, status, explanation)
    } catch (error: RuntimeException) {
        IntegrityCheck(name, IntegrityStatus.UNKNOWN, "无法完成检测：${error.message ?: error.javaClass.simpleName}")
    }

    private companion object {
        const val LOCATION_TIMEOUT_MILLIS = 8_000L
        val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val LOCATION_PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val SU_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
        )
        val EMULATOR_HARDWARE = setOf("goldfish", "ranchu", "vbox86")
    }
}
