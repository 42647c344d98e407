/*
 * Outcome of reading WeChat's signers: not installed, unreadable, or the raw certificate bytes.
 */
package com.velbero.csj.mock

internal sealed interface WechatSigningCertificates {
    data object NotInstalled : WechatSigningCertificates
    data object Unavailable : WechatSigningCertificates
    data class Available(val certificates: List<ByteArray>) : WechatSigningCertificates
}
