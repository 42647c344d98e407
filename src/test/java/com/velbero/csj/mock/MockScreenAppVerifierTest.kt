/*
 * Checks MockScreenAppVerifier.verifyWechat against the com.tencent.mm package installed into
 * Robolectric's package manager, reinstalling it with different signers between calls on one
 * shared context. The asserted order shows the checks run in sequence: installation first, then
 * the network, then whether a signature can be read, then whether it matches.
 */
package com.velbero.csj.mock

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.capture.screen.WechatVerificationResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MockScreenAppVerifierTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val verifier = MockScreenAppVerifier(context, MockRequestLog(false))

    @Test
    fun wechatChecksRunInTheirOrder() = runBlocking {
        assertEquals(WechatVerificationResult.NOT_INSTALLED, verifier.verifyWechat())
        installWechat(CERTIFICATE)
        // The package is there but the active network has no INTERNET capability, so the network
        // is checked before any signature.
        assertEquals(WechatVerificationResult.NETWORK_UNAVAILABLE, verifier.verifyWechat())

        val connectivity = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the INTERNET capability, which stays set for the rest of the
        // test.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // With no signers, the package is installed with null signingInfo.
        installWechat()
        assertEquals(WechatVerificationResult.SIGNATURE_UNAVAILABLE, verifier.verifyWechat())
        installWechat(CERTIFICATE, CERTIFICATE)
        // Two copies of the same certificate give a mismatch, not an unreadable signature.
        assertEquals(WechatVerificationResult.SIGNATURE_MISMATCH, verifier.verifyWechat())
        installWechat(byteArrayOf(1, 2, 3))
        // Bytes that do not parse as a certificate count as unavailable rather than as a mismatch.
        assertEquals(WechatVerificationResult.SIGNATURE_UNAVAILABLE, verifier.verifyWechat())

        // A foreign key fails on its fingerprint before the (absent) launcher is looked at.
        installWechat(CERTIFICATE)
        assertEquals(WechatVerificationResult.SIGNATURE_MISMATCH, verifier.verifyWechat())
    }

    private fun installWechat(vararg signers: ByteArray) {
        // An empty vararg leaves signingInfo null; otherwise each array becomes one Signature of a
        // new SigningInfo.
        val signing = if (signers.isEmpty()) null else SigningInfo().also { info ->
            shadowOf(info).setSignatures(signers.map(::Signature).toTypedArray())
        }
        // Installing under the same package name again puts the new signers in place for the next
        // check.
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.tencent.mm"
                signingInfo = signing
            },
        )
    }

    private companion object {
        // A self-signed P-256 test certificate; its public key is not WeChat's.
        val CERTIFICATE: ByteArray = Base64.decode(
            "MIIBijCCATGgAwIBAgIUP0UGGbjQnMNkdl0iUiOd5hLLjTQwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPY3NqIHRlc3Qgc2lnbmVy" +
                "MCAXDTI2MTIxODA0MTk0OVoYDzIxMjYxMTI0MDQxOTQ5WjAaMRgwFgYDVQQDDA9jc2ogdGVzdCBzaWduZXIwWTATBgcqhkjOPQIB" +
                "BggqhkjOPQMBBwNCAAQbJ70ZcF+SSgEPzmrav2iEpeLht5yzKPiNEb6YvgxL9RbiCZ+AgIB1awOW9L5Y+bVh5z4kcgIr+67C61XT" +
                "5dm1o1MwUTAdBgNVHQ4EFgQUrylK2pWQUkNTBycxGfBXLB/50IowHwYDVR0jBBgwFoAUrylK2pWQUkNTBycxGfBXLB/50IowDwYD" +
                "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiAPwYRazl0gmfZuRxtKMEOiME5Sa8b1mWNa1CWGEgBSKAIgEZJVe5cu8ZLT" +
                "S1/CbozZD/d4JBmRcMj3nWOKkaWRxWM=",
            Base64.DEFAULT,
        )
    }
}
