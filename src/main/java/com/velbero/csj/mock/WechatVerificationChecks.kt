/*
 * Decides whether an installed app's signing certificate is acceptable by running fixed checks in
 * order and returning the first failing result. verify reads installation state, network and
 * launch availability from injected functions, so every call sees their current values. The single
 * certificate's fingerprint is reported through recordFingerprint and then compared with the
 * expected constant. The default fingerprint function parses X.509 bytes and hashes the encoded
 * public key.
 */
package com.velbero.csj.mock

import com.velbero.csj.capture.screen.WechatVerificationResult
import com.velbero.csj.capture.screen.WechatVerificationResult.NETWORK_UNAVAILABLE
import com.velbero.csj.capture.screen.WechatVerificationResult.NOT_INSTALLED
import com.velbero.csj.capture.screen.WechatVerificationResult.PASSED
import com.velbero.csj.capture.screen.WechatVerificationResult.SIGNATURE_MISMATCH
import com.velbero.csj.capture.screen.WechatVerificationResult.SIGNATURE_UNAVAILABLE
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class WechatVerificationChecks internal constructor(
    private val signingCertificates: () -> WechatSigningCertificates,
    private val networkAvailable: () -> Boolean,
    private val launchAvailable: () -> Boolean,
    private val recordFingerprint: (String) -> Unit,
    private val certificateFingerprint: (ByteArray) -> String? = ::wechatCertificatePublicKeySha256,
) {
    /**
     * NotInstalled is checked before the network, so a missing app reports NOT_INSTALLED even when
     * offline. An empty certificate list, or a state that is not Available, gives
     * SIGNATURE_UNAVAILABLE, while two or more certificates give SIGNATURE_MISMATCH.
     */
    fun verify(): WechatVerificationResult {
        val certificates = signingCertificates()
        if (certificates is WechatSigningCertificates.NotInstalled) return NOT_INSTALLED
        if (!networkAvailable()) return NETWORK_UNAVAILABLE
        val availableCertificates = (certificates as? WechatSigningCertificates.Available)
            ?.certificates
            ?.takeIf { it.isNotEmpty() }
            ?: return SIGNATURE_UNAVAILABLE
        val certificate = availableCertificates.singleOrNull() ?: return SIGNATURE_MISMATCH
        // Parse and security errors become null and so map to SIGNATURE_UNAVAILABLE; any other
        // exception reaches the caller.
        val fingerprint = try {
            certificateFingerprint(certificate)
        } catch (e: CertificateException) {
            null
        } catch (e: SecurityException) {
            null
        } ?: return SIGNATURE_UNAVAILABLE
        // The fingerprint is recorded before the comparison, so non-matching fingerprints are
        // reported as well.
        recordFingerprint(fingerprint)
        if (fingerprint != WECHAT_KEY_SHA256) return SIGNATURE_MISMATCH
        if (!launchAvailable()) return SIGNATURE_UNAVAILABLE
        return PASSED
    }
}

// Expected SHA-256 of the signing certificate's public key, as lowercase hex.
private const val WECHAT_KEY_SHA256 =
    "b0a6d6d6b294cbca238729f2d03545507050957252ef9a0bc791fff8f162f05c"

fun wechatCertificatePublicKeySha256(certificateBytes: ByteArray): String? {
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
    // A null public-key encoding yields null, which verify maps to SIGNATURE_UNAVAILABLE.
    val publicKeyBytes = certificate.publicKey.encoded ?: return null
    // Each digest byte becomes two lowercase hex digits, with -1 giving ff. The 32-byte digest
    // therefore yields the 64-character form that the constant uses.
    return MessageDigest.getInstance("SHA-256")
        .digest(publicKeyBytes)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
