/*
 * Checks the WeChat app on this device for the mock screen-recording flow. It reads WeChat's real
 * signing certificates, whether it has a launch intent, and whether the device has a live internet
 * connection, and passes each of these to WechatVerificationChecks as a lambda. verifyWechat runs
 * those checks on the IO dispatcher and returns their WechatVerificationResult. Every digest the
 * checks hand to the recorder is logged to MockRequestLog as a POST to /apps/verify. Each device
 * query catches runtime failures and turns them into null, false or Unavailable, so lookup errors
 * do not escape to the caller.
 */
package com.velbero.csj.mock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.velbero.csj.capture.screen.WechatVerificationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mock 屏幕录制校验：读取设备上微信的真实签名证书，网络以设备真实连通性判定。 */
class MockScreenAppVerifier(context: Context, private val requests: MockRequestLog) {
    /**
     * The application context is kept so the verifier does not hold on to an Activity context.
     */
    private val app = context.applicationContext
    private val packages: PackageManager = app.packageManager
    private val checks = WechatVerificationChecks(
        signingCertificates = { signingCertificates() },
        networkAvailable = { networkAvailable() },
        launchAvailable = { launchWechatIntent() != null },
        recordFingerprint = { digest ->
            requests.record(
                "POST",
                "/apps/verify",
                "packageName" to WECHAT_PACKAGE,
                "publicKeySha256" to digest,
            )
        },
    )

    /**
     * Package and connectivity queries can block, so the whole check is moved to Dispatchers.IO
     * and must be called from a coroutine.
     */
    suspend fun verifyWechat(): WechatVerificationResult = withContext(Dispatchers.IO) { checks.verify() }

    /**
     * Returns null both when WeChat has no launchable activity and when the package manager
     * throws; the checks only see whether the intent is non-null.
     */
    fun launchWechatIntent(): Intent? = try {
        packages.getLaunchIntentForPackage(WECHAT_PACKAGE)
    } catch (_: RuntimeException) {
        null
    }

    /**
     * A missing package maps to NotInstalled and any other runtime failure to Unavailable; an
     * installed app that reports no signers gives Available with an empty list because of orEmpty.
     */
    private fun signingCertificates(): WechatSigningCertificates = try {
        WechatSigningCertificates.Available(
            wechatSigners(packages).orEmpty().map(Signature::toByteArray),
        )
    } catch (_: PackageManager.NameNotFoundException) {
        WechatSigningCertificates.NotInstalled
    } catch (_: RuntimeException) {
        WechatSigningCertificates.Unavailable
    }

    // 网络按设备真实连通性现判定：有互联网能力的活动网络即视为可用（无网/飞行模式为否）。
    private fun networkAvailable(): Boolean = try {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // A null manager, network or capabilities object short-circuits the chain, and the == true
        // comparison turns that into false.
        val active = connectivity?.activeNetwork
        val capabilities = active?.let { connectivity.getNetworkCapabilities(it) }
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: RuntimeException) {
        false
    }
}

private const val WECHAT_PACKAGE = "com.tencent.mm"

/**
 * Chooses the call by SDK level: Android 13 and later use the PackageInfoFlags overload, 9 to 12
 * use the int-flag GET_SIGNING_CERTIFICATES form, and older releases read the legacy signatures
 * field; a null result means no signers were reported.
 */
private fun wechatSigners(packages: PackageManager): Array<Signature>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packages.getPackageInfo(
            WECHAT_PACKAGE,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
        ).signingInfo?.apkContentsSigners
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        @Suppress("DEPRECATION")
        packages.getPackageInfo(WECHAT_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION", "PackageManagerGetSignatures")
        packages.getPackageInfo(WECHAT_PACKAGE, PackageManager.GET_SIGNATURES).signatures
    }
