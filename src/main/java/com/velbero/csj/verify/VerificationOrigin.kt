/*
 * Checks that an address names the verification host over HTTPS, rejecting unparsable input, user
 * info, or any port other than default 443.
 */
package com.velbero.csj.verify

import java.net.URI
import java.net.URISyntaxException

/** The exact first-party page loaded in the verification WebView. */
const val VERIFICATION_URL = "https://verify.service.example/"

/**
 * Whether an address is exactly the canonical HTTPS verification origin.
 *
 * An omitted port cannot be followed by an empty explicit port.
 */
fun isVerificationUrl(address: String?): Boolean {
    val uri = try {
        address?.let(::URI) ?: return false
    } catch (e: URISyntaxException) {
        return false
    }
    if (!(uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("verify.service.example", ignoreCase = true) &&
            uri.rawUserInfo == null)
    ) {
        return false
    }
    // URI reports -1 for no port, including a bare trailing colon such as verify.service.example:,
    // which the authority check then refuses.
    return when (uri.port) {
        443 -> true
        -1 -> uri.rawAuthority?.let { !it.endsWith(':') } ?: false
        else -> false
    }
}
