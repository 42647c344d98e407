/*
 * Implements AuthApi over HTTPS with JSON bodies: each public method builds a payload, passes it
 * through call, and maps the returned data object to a typed result, rejecting missing, oversized
 * or out-of-range fields. call is the only route to the transport; it turns network failures,
 * redirects, oversized or malformed bodies and business errors into AuthApiException. Each method
 * names its own secrets, which sanitize scrubs, together with common token and phone patterns,
 * from any server text placed in an exception.
 */
package com.velbero.csj.auth

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class HttpAuthApi(
    baseUrl: String,
    private val transport: AuthHttpTransport = UrlConnectionAuthTransport(),
) : AuthApi {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Construction fails with IllegalArgumentException unless the base URL parses and is an https
     * URL with a host, no user info, query or fragment, and a path that is empty or a single
     * slash; a base with a deeper path is rejected rather than joined.
     */
    private val origin = run {
        val uri = runCatching { URI(baseUrl) }.getOrNull()
        require(
            uri != null &&
                uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                (uri.path.isNullOrEmpty() || uri.path == "/"),
        ) { "认证服务地址必须是无凭据的 HTTPS 站点根地址" }
        uri.toASCIIString().trimEnd('/')
    }

    override suspend fun sendCode(
        mobile: String,
        scene: SmsScene,
        agreementAccepted: Boolean,
        captchaTicket: String?,
    ): SmsSendResponse {
        val data = call(
            method = "POST",
            path = "/api/v1/auth/sms/send",
            payload = buildJsonObject {
                put("mobile", mobile)
                put("scene", scene.name)
                put("agreement_accepted", agreementAccepted)
                captchaTicket?.let { put("captcha_ticket", it) }
            },
            secrets = listOfNotNull(mobile, captchaTicket),
        )
        // An expiry of zero or less, or a negative resend delay, is treated as a malformed
        // response; a missing captcha flag means false.
        return SmsSendResponse(
            expiresIn = data.requiredInt("expires_in").also { if (it <= 0) invalidAuthResponse() },
            resendAfterSeconds = data.requiredInt("resend_after_seconds").also {
                if (it < 0) invalidAuthResponse()
            },
            captchaRequired = data.optionalBoolean("captcha_required") ?: false,
        )
    }

    override suspend fun verifyCode(mobile: String, code: String, scene: SmsScene): SmsVerifyResponse {
        val data = call(
            method = "POST",
            path = "/api/v1/auth/sms/verify",
            payload = buildJsonObject {
                put("mobile", mobile)
                put("code", code)
                put("scene", scene.name)
            },
            secrets = listOf(mobile, code),
        )
        return SmsVerifyResponse(
            verified = data.requiredBoolean("verified").also { if (!it) invalidAuthResponse() },
            codeConsumed = data.requiredBoolean("code_consumed"),
        )
    }

    override suspend fun login(
        mobile: String,
        code: String,
        agreementAccepted: Boolean,
        client: AuthClient,
        agreementVersion: String?,
    ): AuthLoginResponse {
        val data = call(
            method = "POST",
            path = "/api/v1/auth/login",
            payload = buildJsonObject {
                put("mobile", mobile)
                put("code", code)
                put("agreement_accepted", agreementAccepted)
                agreementVersion?.let { put("agreement_version", it) }
                put("client", buildJsonObject {
                    put("device_id", client.deviceId)
                    put("platform", client.platform)
                    put("app_version", client.appVersion)
                    client.model?.let { put("device_model", it) }
                    client.osVersion?.let { put("os_version", it) }
                    client.locale?.let { put("locale", it) }
                })
            },
            secrets = listOf(mobile, code, client.deviceId),
        )
        val user = data.requiredObject("user")
        // The account number is read with an eight-character cap and must then be eight digits
        // with no leading zero.
        val accountNo = user.requiredString("account_no", maxLength = 8).also {
            if (!ACCOUNT_NUMBER.matches(it)) invalidAuthResponse()
        }
        // The server clock block must be present and well-formed even though it is not returned.
        val serverTime = data.requiredObject("server_time")
        if (serverTime.requiredLong("server_time_ms") <= 0L ||
            serverTime.requiredInt("max_drift_seconds") < 0
        ) {
            invalidAuthResponse()
        }
        serverTime.requiredString("time_zone", maxLength = 64)
        return AuthLoginResponse(
            accountId = accountNo,
            tokens = data.requiredObject("tokens").parseTokens(),
            isNewUser = data.optionalBoolean("is_new_user") ?: false,
        )
    }

    override suspend fun refresh(refreshToken: String): AuthTokens {
        val data = call(
            method = "POST",
            path = "/api/v1/auth/refresh",
            payload = buildJsonObject { put("refresh_token", refreshToken) },
            secrets = listOf(refreshToken),
        )
        // Here the token fields sit directly in data, whereas login reads them from a nested
        // tokens object.
        return data.parseTokens()
    }

    /**
     * The only request that sends an Authorization header; the returned data is discarded but must
     * still pass call's success checks.
     */
    override suspend fun logout(accessToken: String) {
        call(
            method = "POST",
            path = "/api/v1/auth/logout",
            payload = buildJsonObject { put("scope", "current") },
            accessToken = accessToken,
            secrets = listOf(accessToken),
        )
    }

    override suspend fun agreements(): List<AuthAgreement> {
        val data = call(method = "GET", path = "/api/v1/config/agreements?type=ALL")
        val values = data["agreements"] as? JsonArray ?: invalidAuthResponse()
        return values.map { value ->
            val item = value as? JsonObject ?: invalidAuthResponse()
            AuthAgreement(
                type = item.requiredString("type", maxLength = 64),
                version = item.requiredString("version", maxLength = 32),
                url = item.optionalString("url", maxLength = 2048),
                content = item.optionalString("content", maxLength = 60_000),
            )
        }
    }

    /**
     * Token type must be exactly Bearer, case-sensitive, and expiry strictly positive; both token
     * strings are capped at 2048 characters.
     */
    private fun JsonObject.parseTokens(): AuthTokens {
        val accessToken = requiredString("access_token", maxLength = 2048)
        val refreshToken = requiredString("refresh_token", maxLength = 2048)
        val tokenType = requiredString("token_type", maxLength = 16)
        val expiresIn = requiredInt("expires_in")
        if (tokenType != "Bearer" || expiresIn <= 0) invalidAuthResponse()
        return AuthTokens(accessToken, refreshToken, tokenType, expiresIn)
    }

    private suspend fun call(
        method: String,
        path: String,
        payload: JsonObject? = null,
        accessToken: String? = null,
        secrets: List<String> = emptyList(),
    ): JsonObject {
        // Content-Type is set only when a body exists and Authorization only when a token is
        // supplied.
        val headers = buildMap {
            put("Accept", "application/json")
            payload?.let { put("Content-Type", "application/json; charset=utf-8") }
            accessToken?.let { put("Authorization", "Bearer $it") }
        }
        val response = try {
            transport.execute(
                AuthHttpRequest(
                    method = method,
                    url = "$origin$path",
                    headers = headers,
                    body = payload?.toString(),
                ),
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: AuthApiException) {
            throw exception
        } catch (exception: SocketTimeoutException) {
            throw AuthApiException(
                "请求超时，请稍后重试",
                reason = "NETWORK_TIMEOUT",
            )
        } catch (exception: IOException) {
            throw AuthApiException(
                "网络异常，请检查网络后重试",
                reason = "NETWORK_ERROR",
            )
        } catch (_: Exception) {
            throw AuthApiException(
                "暂时无法连接认证服务，请稍后重试",
                reason = "NETWORK_ERROR",
            )
        }
        if (response.statusCode in 300..399) {
            throw AuthApiException(
                "认证服务发生重定向，请稍后重试",
                reason = "REDIRECT_REJECTED",
            )
        }
        // The character count is a cheap first test: UTF-8 never uses fewer bytes than the
        // string's UTF-16 length, so a body over 262,144 chars is over the limit without encoding
        // it.
        if (response.body.length > MAX_AUTH_RESPONSE_BYTES ||
            response.body.toByteArray(Charsets.UTF_8).size > MAX_AUTH_RESPONSE_BYTES
        ) {
            authResponseTooLarge()
        }
        val envelope = try {
            json.parseToJsonElement(response.body) as? JsonObject ?: invalidAuthResponse()
        } catch (_: SerializationException) {
            invalidAuthResponse()
        } catch (_: IllegalArgumentException) {
            invalidAuthResponse()
        }
        val businessCode = envelope.requiredInt("code")
        val requestId = envelope.optionalString("request_id", maxLength = 128)?.let {
            sanitize(it, secrets)
        }
        val data = envelope["data"] as? JsonObject
        // Success requires both business code 0 and a 2xx status; code 0 with, say, status 500
        // falls through to the error path.
        if (businessCode == 0 && response.statusCode in 200..299) {
            envelope.requiredString("message", maxLength = 1024)
            if (requestId.isNullOrBlank() || data == null) invalidAuthResponse()
            return data
        }
        val details = data?.get("details") as? JsonObject
        val limits = details?.get("limits") as? JsonObject
        val bodyRetryAfter = limits?.get("retry_after_seconds")
            ?.strictIntOrNull()
            ?.takeIf { it >= 0 }
        val headerRetryAfter = response.headers.entries
            .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
            ?.value
            ?.firstOrNull()
            ?.let(::retryAfterSeconds)
        // When both sources give a delay the longer one wins, e.g. body 30 and header 60 gives 60;
        // with neither it stays null.
        val retryAfter = listOfNotNull(bodyRetryAfter, headerRetryAfter).maxOrNull()
        // A non-string message falls back to the default text, which is also used if sanitizing
        // leaves only blanks.
        val message = (envelope["message"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: "认证服务暂时不可用，请稍后重试"
        val reason = (details?.get("reason") as? JsonPrimitive)?.takeIf { it.isString }?.content
        throw AuthApiException(
            message = sanitize(message, secrets).ifBlank { "认证服务暂时不可用，请稍后重试" },
            code = businessCode,
            requestId = requestId,
            retryAfterSeconds = retryAfter,
            reason = reason?.let { sanitize(it, secrets).take(128) },
        )
    }

    /** Accepts non-negative delta-seconds or an RFC 1123 date; anything else yields null. */
    private fun retryAfterSeconds(value: String): Int? {
        // Delta form: 120 gives 120, -5 gives null, and a value beyond Int.MAX_VALUE is clamped to
        // it.
        value.trim().toLongOrNull()?.let { seconds ->
            return if (seconds < 0) null else seconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        // Date form: a date already past clamps to 0; any parse failure yields null via
        // runCatching.
        return runCatching {
            val at = ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
            Duration.between(Instant.now(), at).seconds
                .coerceIn(0, Int.MAX_VALUE.toLong())
                .toInt()
        }.getOrNull()
    }

    private fun sanitize(value: String, secrets: List<String>): String {
        var text = value
        // Longest secrets go first so a secret containing a shorter one is replaced whole; with
        // 12345 and 123, replacing 123 first would leave [redacted]45 behind. Empty secrets are
        // skipped.
        secrets.filter(String::isNotEmpty).sortedByDescending { it.length }.forEach { secret ->
            text = text.replace(secret, "[redacted]")
        }
        text = MOBILE_NUMBER.replace(text, "[redacted]")
        text = BEARER_VALUE.replace(text, "Bearer [redacted]")
        text = JWT_VALUE.replace(text, "[redacted]")
        // Keeps the label and separator, so refresh_token: abc becomes refresh_token: [redacted].
        text = LABELED_SECRET.replace(text) { match ->
            "${match.groupValues[1]}${match.groupValues[2]}[redacted]"
        }
        // Control characters become spaces and the result is capped at 512 characters, applied
        // after redaction so markers count toward the cap.
        return text.replace(CONTROL_CHARACTER, " ").take(512)
    }

    private companion object {
        private val ACCOUNT_NUMBER = Regex("^[1-9][0-9]{7}$")
        /**
         * Lookarounds stop a match inside a longer digit run, so only standalone 11-digit numbers
         * starting with 1 and then 3 to 9 are redacted.
         */
        private val MOBILE_NUMBER = Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])")
        private val BEARER_VALUE = Regex("""(?i)Bearer\s+[^\s,;，。]+""")
        private val JWT_VALUE = Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\b""")
        private val LABELED_SECRET = Regex(
            """(?i)(access[_ -]?token|refresh[_ -]?token|authorization|验证码|code)(\s*[:=]\s*)[^\s,;，。]+""",
        )
        private val CONTROL_CHARACTER = Regex("[\\p{Cntrl}]")
    }
}

/*
 * Strict readers for auth JSON responses. Each looks up a member by name, accepts only the exact
 * JSON kind expected, and sends anything else to invalidAuthResponse. Numbers and booleans must be
 * unquoted, so "5" or "true" given as strings are rejected.
 */

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name] as? JsonObject ?: invalidAuthResponse()

private fun JsonElement.strictIntOrNull(): Int? =
    (this as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull

private fun JsonObject.requiredInt(name: String): Int =
    this[name]?.strictIntOrNull() ?: invalidAuthResponse()

private fun JsonObject.requiredLong(name: String): Long =
    (this[name] as? JsonPrimitive)
        ?.takeUnless(JsonPrimitive::isString)
        ?.longOrNull
        ?: invalidAuthResponse()

private fun JsonObject.requiredBoolean(name: String): Boolean =
    optionalBoolean(name) ?: invalidAuthResponse()

private fun JsonObject.optionalBoolean(name: String): Boolean? {
    // A missing key means absent. A key that is present but holds null or a non-boolean is
    // invalid.
    if (!containsKey(name)) return null
    return (this[name] as? JsonPrimitive)
        ?.takeUnless(JsonPrimitive::isString)
        ?.booleanOrNull
        ?: invalidAuthResponse()
}

private fun JsonObject.requiredString(name: String, maxLength: Int): String =
    optionalString(name, maxLength)?.takeIf(String::isNotBlank) ?: invalidAuthResponse()

private fun JsonObject.optionalString(name: String, maxLength: Int): String? {
    val element = this[name] ?: return null
    // An explicit JSON null counts the same as a missing key.
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: invalidAuthResponse()
    // Over-long strings are rejected, not truncated.
    if (!primitive.isString || primitive.content.length > maxLength) invalidAuthResponse()
    return primitive.content
}
