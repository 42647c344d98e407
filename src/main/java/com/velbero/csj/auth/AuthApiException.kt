package com.velbero.csj.auth

/** API 错误。 */
class AuthApiException(
    message: String,
    val code: Int? = null,
    val requestId: String? = null,
    val retryAfterSeconds: Int? = null,
    /** 后端错误 reason。 */
    val reason: String? = null,
) : Exception(message)
