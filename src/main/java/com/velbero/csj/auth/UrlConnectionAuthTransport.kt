/*
 * Sends authentication HTTP requests over HttpsURLConnection from a coroutine, after rejecting
 * URLs that are not HTTPS or that carry user info or a fragment. execute bridges a blocking fetch,
 * run on the IO dispatcher, into a cancellable suspension. fetch configures the connection, writes
 * an optional UTF-8 body, refuses redirects and reads a size-capped, strictly decoded body. An
 * AtomicReference shared by the launched job and the cancellation handler holds the live
 * connection, so whichever path ends first disconnects it once. Network failures become
 * AuthApiException with fixed error codes.
 */
package com.velbero.csj.auth

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class UrlConnectionAuthTransport(
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val maxResponseBytes: Int,
    private val openConnection: (URL) -> HttpsURLConnection,
    private val ioDispatcher: CoroutineDispatcher
) : AuthHttpTransport {
    /**
     * Uses URL.openConnection cast to HttpsURLConnection and Dispatchers.IO, with 15-second
     * timeouts and a 256 KiB response cap.
     */
    constructor(
        connectTimeoutMillis: Int = 15_000,
        readTimeoutMillis: Int = 15_000,
        maxResponseBytes: Int = MAX_AUTH_RESPONSE_BYTES
    ) : this(
        connectTimeoutMillis,
        readTimeoutMillis,
        maxResponseBytes,
        { url ->
            url.openConnection() as HttpsURLConnection
        },
        Dispatchers.IO
    )

    init {
        // A zero maxResponseBytes would make any non-empty response exceed the cap in readBounded.
        require(connectTimeoutMillis > 0 && readTimeoutMillis > 0 && maxResponseBytes > 0) {
            "认证网络限制必须为正数"
        }
    }

    override suspend fun execute(request: AuthHttpRequest): AuthHttpResponse {
        val uri = runCatching { URI(request.url) }.getOrNull()
        if (uri == null || !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.fragment != null
        ) {
            throw AuthApiException(
                message = "认证请求必须使用 HTTPS",
                reason = "INVALID_REQUEST"
            )
        }

        // Captured before suspending, so the launched job is a child of the caller's Job while
        // ioDispatcher replaces the caller's dispatcher.
        val callerContext = currentCoroutineContext()
        val activeConnection = AtomicReference<HttpsURLConnection?>(null)

        return suspendCancellableCoroutine { continuation ->
            val requestScope = CoroutineScope(callerContext + ioDispatcher)
            val job = requestScope.launch {
                val outcome: Result<AuthHttpResponse> = try {
                    Result.success(
                        fetch(
                            scope = this,
                            uri = uri,
                            activeConnection = activeConnection,
                            request = request
                        )
                    )
                } catch (throwable: CancellationException) {
                    // Cancellation passes through unwrapped so that it later cancels the
                    // continuation. SocketTimeoutException is an IOException, so its clause must
                    // stay before the IOException one to yield NETWORK_TIMEOUT.
                    Result.failure(throwable)
                } catch (throwable: AuthApiException) {
                    Result.failure(throwable)
                } catch (throwable: SocketTimeoutException) {
                    Result.failure(
                        AuthApiException(
                            message = "请求超时，请稍后重试",
                            reason = "NETWORK_TIMEOUT"
                        )
                    )
                } catch (throwable: IOException) {
                    Result.failure(
                        AuthApiException(
                            message = "网络异常，请检查网络后重试",
                            reason = "NETWORK_ERROR"
                        )
                    )
                } catch (throwable: Exception) {
                    Result.failure(
                        AuthApiException(
                            message = "暂时无法连接认证服务，请稍后重试",
                            reason = "NETWORK_ERROR"
                        )
                    )
                } finally {
                    // Runs on every outcome; because closeConnection uses getAndSet, a second
                    // close after the cancellation handler is a no-op.
                    closeConnection(activeConnection)
                }

                // If the caller was already released by cancellation, the outcome is discarded.
                if (!continuation.isActive) return@launch
                outcome.exceptionOrNull()?.let { throwable ->
                    if (throwable is CancellationException) {
                        continuation.cancel(throwable)
                    } else {
                        continuation.resumeWithException(throwable)
                    }
                } ?: continuation.resume(outcome.getOrThrow())
            }

            // Disconnecting unblocks a thread stuck in blocking I/O, and cancelling the job makes
            // its ensureActive checks stop further work.
            continuation.invokeOnCancellation {
                closeConnection(activeConnection)
                job.cancel()
            }
        }
    }

    private suspend fun fetch(
        scope: CoroutineScope,
        uri: URI,
        activeConnection: AtomicReference<HttpsURLConnection?>,
        request: AuthHttpRequest
    ): AuthHttpResponse {
        // The connection is published before the second check, so a cancellation arriving while
        // the factory runs can still disconnect it.
        scope.ensureActive()
        val connection = openConnection(uri.toURL())
        activeConnection.set(connection)
        scope.ensureActive()

        // A 3xx is surfaced to the check below instead of being followed to another host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.useCaches = false
        connection.allowUserInteraction = false
        connection.requestMethod = request.method
        request.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }

        request.body?.let { body ->
            val bodyBytes = body.toByteArray(Charsets.UTF_8)
            connection.doOutput = true
            // Content-Length is the UTF-8 byte count, not the character count: "é" counts as 2.
            connection.setFixedLengthStreamingMode(bodyBytes.size)
            connection.outputStream.use { outputStream ->
                    outputStream.write(bodyBytes)
            }
        }

        val statusCode = connection.responseCode
        // For example, a 302 is rejected as REDIRECT_REJECTED, which execute passes through
        // unchanged.
        if (statusCode in 300..399) {
            throw AuthApiException(
                message = "认证服务发生重定向，请稍后重试",
                reason = "REDIRECT_REJECTED"
            )
        }

        // Entries with a null name, such as the status line, and null value lists are dropped.
        val headers = connection.headerFields
            .entries
            .mapNotNull { (name, values) ->
                if (name == null || values == null) null else name to values.toList()
            }
            .toMap()

        // Status 400 and above read errorStream, which may be null; a null stream gives an empty
        // body.
        val sourceStream = if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.errorStream
        } else {
            connection.inputStream
        }
        val responseText = sourceStream?.use { inputStream ->
            inputStream.readBounded()
        }.orEmpty()

        // A response that finishes after cancellation is not returned.
        scope.ensureActive()
        return AuthHttpResponse(
            statusCode = statusCode,
            headers = headers,
            body = responseText
        )
    }

    private fun closeConnection(reference: AtomicReference<HttpsURLConnection?>) {
        // Only the caller that takes the non-null connection disconnects it, and any failure from
        // disconnect is ignored.
        reference.getAndSet(null)?.runCatching { disconnect() }
    }

    private suspend fun InputStream.readBounded(): String {
        val output = ByteArrayOutputStream(minOf(maxResponseBytes, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

        while (true) {
            currentCoroutineContext().ensureActive()
            val readCount = read(buffer)
            if (readCount < 0) break
            // The check runs before writing, so the buffer never exceeds the cap: with a cap of 10
            // and 8 bytes held, a read of 3 fails, while exactly 10 bytes in total is accepted.
            if (readCount > maxResponseBytes - output.size()) authResponseTooLarge()
            output.write(buffer, 0, readCount)
        }

        return try {
            // REPORT makes malformed UTF-8 throw instead of being replaced with substitute
            // characters, so corrupt bytes reach invalidAuthResponse.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            invalidAuthResponse()
        }
    }
}
