/*
 * Abstracts sending auth HTTP requests, with a response size cap and helpers that throw typed
 * AuthApiException errors.
 */
package com.velbero.csj.auth

interface AuthHttpTransport {
    @Throws(AuthApiException::class)
    suspend fun execute(request: AuthHttpRequest): AuthHttpResponse
}

/**
 * 256 * 1024 = 262144 bytes.
 */
const val MAX_AUTH_RESPONSE_BYTES = 256 * 1024

internal fun invalidAuthResponse(): Nothing {
    throw AuthApiException("认证服务返回异常，请稍后重试", reason = "INVALID_RESPONSE")
}
@Throws(AuthApiException::class)
internal fun authResponseTooLarge(): Nothing {
    throw AuthApiException("认证服务返回内容过大，请稍后重试", reason = "RESPONSE_TOO_LARGE")
}
