/*
 * Regex checks for SMS login phone numbers and codes, plus the readability test for agreements.
 */
@file:JvmName("SmsLoginStateKt")

package com.velbero.csj.auth.sms

import com.velbero.csj.auth.AuthAgreement
import java.net.URI

/**
 * Regex.matches must cover the whole string: 11 digits starting with 1 and then 3 to 9, such as
 * 13812345678.
 */
public fun validMobile(value: String): Boolean = Regex("""1[3-9][0-9]{9}""").matches(value)

public fun validSmsCode(value: String): Boolean = Regex("""[0-9]{4,6}""").matches(value)

// Readable when versioned and either carrying inline content or a plain https link without user info.
public val AuthAgreement.isReadable: Boolean
    get() = version.isNotBlank() && (
        !content.isNullOrBlank() ||
            runCatching {
                // A malformed or missing URL makes this fail, and runCatching turns that into
                // false.
                val parsed = URI(url.orEmpty())
                parsed.scheme == "https" && !parsed.host.isNullOrBlank() && parsed.userInfo == null
            }.getOrDefault(false)
        )
