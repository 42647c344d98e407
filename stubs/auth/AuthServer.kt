/*
 * Stand-in for the remote SMS auth server, which can't be had here (stubs/, compiled with the
 * tests). A small HTTPS server on this machine's loopback address, port 443, serving the six
 * endpoints that HttpAuthApi calls, in the JSON envelope it reads ({code, message, request_id,
 * data}), with its own state: each send makes a random six-digit code and logs it (the SMS that
 * would be delivered; lastCode reads it back), with a 60-second resend wait, a five-minute expiry
 * and five tries; login consumes the code and issues access (15 minutes) and refresh (30 days)
 * tokens; refresh rotates them and revokes the old pair; logout revokes the caller's pair. Refusals
 * carry the business codes that the app maps (200002 wrong code, 200003 code to resend, 400003
 * agreement outdated, 100013/100014/100015 refresh token unknown/expired/revoked).
 * The app reaches it through BuildConfig.AUTH_BASE_URL: the test JVM maps that host to the loopback
 * address (-Djdk.net.hosts.file) and trusts this server's certificate (-Djavax.net.ssl.trustStore);
 * the server's key and certificate are read from -Dcsj.authServer.keyStore (the pom makes both
 * with keytool). The tests' setup starts and stops it around each test. Token refusals
 * answer 403, since the JDK's HttpURLConnection hides a 401 body from a streaming-mode request.
 */
package stubs.auth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object AuthServer {
    private const val CODE_LIFETIME_SECONDS = 300
    private const val RESEND_AFTER_SECONDS = 60
    private const val MAX_WRONG_CODES = 5
    private const val ACCESS_LIFETIME_SECONDS = 900
    private const val REFRESH_LIFETIME_MILLIS = 30L * 24 * 3600 * 1000
    private const val USER_AGREEMENT_VERSION = "2025.06"
    private val MOBILE = Regex("1[3-9][0-9]{9}")

    private class Refusal(
        val status: Int,
        val code: Int,
        override val message: String,
        val reason: String,
        val retryAfterSeconds: Int? = null,
    ) : Exception(message)

    private class Challenge(val code: String, val expiresAt: Long) {
        var wrongCodes = 0
    }

    private class Grant(val accountNo: String, val accessToken: String, val refreshToken: String, now: Long) {
        val accessExpiresAt = now + ACCESS_LIFETIME_SECONDS * 1000L
        val refreshExpiresAt = now + REFRESH_LIFETIME_MILLIS
    }

    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private val challenges = HashMap<String, Challenge>()
    private val nextSendAt = HashMap<String, Long>()
    private val sentCodes = HashMap<String, String>()
    private val accounts = HashMap<String, String>()
    private val byAccess = HashMap<String, Grant>()
    private val byRefresh = HashMap<String, Grant>()
    private val revokedRefresh = HashSet<String>()

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("csj.authServer.keyStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("csj.authServer.keyStore")).use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = bind().apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    serve(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    /** Frees the port; the server's state stays for a later start. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    // Another build on this machine may hold port 443 for a while; its turn is waited for.
    private fun bind(): HttpsServer {
        var attempts = 0
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
            } catch (busy: BindException) {
                if (++attempts == 600) throw busy
                Thread.sleep(500)
            }
        }
    }

    /** The code most recently sent to this mobile, as its SMS would show it. */
    @Synchronized
    fun lastCode(mobile: String): String? = sentCodes[mobile]

    private fun serve(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString()
        val (status, envelope) = try {
            val data = synchronized(this) { route(exchange) }
            200 to buildJsonObject {
                put("code", 0)
                put("message", "ok")
                put("request_id", requestId)
                put("data", data)
            }
        } catch (refusal: Refusal) {
            refusal.retryAfterSeconds?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
            refusal.status to buildJsonObject {
                put("code", refusal.code)
                put("message", refusal.message)
                put("request_id", requestId)
                putJsonObject("data") {
                    putJsonObject("details") {
                        put("reason", refusal.reason)
                        refusal.retryAfterSeconds?.let { putJsonObject("limits") { put("retry_after_seconds", it) } }
                    }
                }
            }
        }
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): JsonObject {
        val now = System.currentTimeMillis()
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        if (method == "GET" && path == "/api/v1/config/agreements") return agreements()
        if (method != "POST") throw Refusal(404, 404001, "接口不存在", "NOT_FOUND")
        val body = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) as JsonObject
        }.getOrElse { throw Refusal(400, 400001, "请求格式不正确", "INVALID_REQUEST") }
        return when (path) {
            "/api/v1/auth/sms/send" -> send(body, now)
            "/api/v1/auth/sms/verify" -> {
                checkCode(body.text("mobile"), body.text("code"), now)
                buildJsonObject {
                    put("verified", true)
                    put("code_consumed", false)
                }
            }
            "/api/v1/auth/login" -> login(body, now)
            "/api/v1/auth/refresh" -> refresh(body.text("refresh_token"), now)
            "/api/v1/auth/logout" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val grant = byAccess[token]?.takeIf { now < it.accessExpiresAt }
                    ?: throw Refusal(403, 100011, "登录状态已失效，请重新登录", "ACCESS_TOKEN_INVALID")
                revoke(grant)
                JsonObject(emptyMap())
            }
            else -> throw Refusal(404, 404001, "接口不存在", "NOT_FOUND")
        }
    }

    private fun agreements() = buildJsonObject {
        put("agreements", buildJsonArray {
            add(agreement("USER", USER_AGREEMENT_VERSION, "本协议约定取证服务的使用规则。"))
            add(agreement("PRIVACY", "2025.03", "本政策说明手机号与设备信息的收集和使用方式。"))
        })
    }

    private fun agreement(type: String, version: String, content: String) = buildJsonObject {
        put("type", type)
        put("version", version)
        put("content", content)
    }

    private fun send(body: JsonObject, now: Long): JsonObject {
        val mobile = body.mobile()
        if (body.flag("agreement_accepted") != true) {
            throw Refusal(400, 400002, "请先阅读并同意用户协议和隐私政策", "AGREEMENT_REQUIRED")
        }
        val wait = (nextSendAt[mobile] ?: 0L) - now
        if (wait > 0) {
            val seconds = ((wait + 999) / 1000).toInt()
            throw Refusal(429, 200001, "发送过于频繁，请 $seconds 秒后重试", "SMS_RESEND_TOO_SOON", seconds)
        }
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        challenges[mobile] = Challenge(code, now + CODE_LIFETIME_SECONDS * 1000L)
        nextSendAt[mobile] = now + RESEND_AFTER_SECONDS * 1000L
        sentCodes[mobile] = code
        println("auth-server: SMS code $code to $mobile")
        return buildJsonObject {
            put("expires_in", CODE_LIFETIME_SECONDS)
            put("resend_after_seconds", RESEND_AFTER_SECONDS)
            put("captcha_required", false)
        }
    }

    private fun checkCode(mobile: String, code: String, now: Long) {
        val challenge = challenges[mobile]
            ?: throw Refusal(400, 200003, "请先获取验证码", "SMS_CODE_REQUIRED")
        if (now >= challenge.expiresAt) {
            challenges.remove(mobile)
            throw Refusal(400, 200003, "验证码已过期，请重新获取", "SMS_CODE_EXPIRED")
        }
        if (code == challenge.code) return
        challenge.wrongCodes += 1
        if (challenge.wrongCodes >= MAX_WRONG_CODES) {
            challenges.remove(mobile)
            throw Refusal(400, 200003, "验证码错误次数过多，请重新获取", "SMS_CODE_ATTEMPTS_EXCEEDED")
        }
        throw Refusal(400, 200002, "验证码错误，请重新输入", "SMS_CODE_MISMATCH")
    }

    private fun login(body: JsonObject, now: Long): JsonObject {
        val mobile = body.mobile()
        if (body.flag("agreement_accepted") != true) {
            throw Refusal(400, 400002, "请先阅读并同意用户协议和隐私政策", "AGREEMENT_REQUIRED")
        }
        if (body.optional("agreement_version") != USER_AGREEMENT_VERSION) {
            throw Refusal(400, 400003, "用户协议已更新，请重新阅读并同意", "AGREEMENT_OUTDATED")
        }
        val client = body["client"] as? JsonObject
        if (client == null || (client["device_id"] as? JsonPrimitive)?.content.isNullOrBlank()) {
            throw Refusal(400, 400001, "缺少设备信息", "INVALID_REQUEST")
        }
        checkCode(mobile, body.text("code"), now)
        challenges.remove(mobile)
        val created = mobile !in accounts
        val accountNo = accounts.getOrPut(mobile) {
            generateSequence { (10_000_000 + random.nextInt(90_000_000)).toString() }
                .first { it !in accounts.values }
        }
        val grant = issue(accountNo, now)
        return buildJsonObject {
            putJsonObject("user") { put("account_no", accountNo) }
            put("tokens", tokens(grant))
            putJsonObject("server_time") {
                put("server_time_ms", now)
                put("max_drift_seconds", 300)
                put("time_zone", "Asia/Shanghai")
            }
            put("is_new_user", created)
        }
    }

    private fun refresh(refreshToken: String, now: Long): JsonObject {
        if (refreshToken in revokedRefresh) {
            throw Refusal(403, 100015, "登录状态已失效，请重新登录", "REFRESH_TOKEN_REVOKED")
        }
        val grant = byRefresh[refreshToken]
            ?: throw Refusal(403, 100013, "登录状态无效，请重新登录", "REFRESH_TOKEN_INVALID")
        if (now >= grant.refreshExpiresAt) {
            throw Refusal(403, 100014, "登录状态已过期，请重新登录", "REFRESH_TOKEN_EXPIRED")
        }
        revoke(grant)
        return tokens(issue(grant.accountNo, now))
    }

    private fun issue(accountNo: String, now: Long): Grant =
        Grant(accountNo, token(), token(), now).also {
            byAccess[it.accessToken] = it
            byRefresh[it.refreshToken] = it
        }

    private fun revoke(grant: Grant) {
        byAccess.remove(grant.accessToken)
        byRefresh.remove(grant.refreshToken)
        revokedRefresh += grant.refreshToken
    }

    private fun tokens(grant: Grant) = buildJsonObject {
        put("access_token", grant.accessToken)
        put("refresh_token", grant.refreshToken)
        put("token_type", "Bearer")
        put("expires_in", ACCESS_LIFETIME_SECONDS)
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun JsonObject.optional(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.text(name: String): String =
        optional(name) ?: throw Refusal(400, 400001, "缺少参数 $name", "INVALID_REQUEST")

    private fun JsonObject.flag(name: String): Boolean? =
        (this[name] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull

    private fun JsonObject.mobile(): String =
        text("mobile").takeIf(MOBILE::matches)
            ?: throw Refusal(400, 400001, "手机号格式不正确", "INVALID_MOBILE")
}
