/*
 * Keeps one signed-in session in memory, on disk through persistence, and in two observable flows
 * holding the account id and an error message. Every operation that replaces or clears the session
 * increments generation under monitor and carries that value as a ticket. Work that finishes after
 * a newer generation has started drops its result instead of publishing it. Storage calls run
 * under storageMutex, and monitor is only ever taken inside it for short blocks that never
 * suspend. restore loads and may refresh, establish stores a login, refresh rotates tokens with
 * concurrent callers sharing one request, and signOut clears everything.
 */
package com.velbero.csj.auth.session

import com.velbero.csj.auth.AuthApi
import com.velbero.csj.auth.AuthApiException
import com.velbero.csj.auth.AuthLoginResponse
import com.velbero.csj.auth.AuthTokens
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowMillis supplies the clock for expiry checks and ioDispatcher runs every storage call, and
 * callers may pass their own for either.
 */
class RemoteAuthSession(
    private val api: AuthApi,
    private val persistence: AuthSessionPersistence,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // A plain JVM lock guarding all mutable fields below; blocks under it never suspend.
    private val monitor = Object()
    // Serializes load, save and clear so storage calls never overlap; reconcileDisk relies on its
    // caller already holding it.
    private val storageMutex = Mutex()
    private val mutableAccountId = MutableStateFlow<String?>(null)
    private val mutableError = MutableStateFlow<String?>(null)

    private var currentSession: StoredAuthSession? = null
    // Bumped by restore, establish, signOut, invalidation, storage failure and rollback; only a
    // ticket equal to it may publish state.
    private var generation = 0L
    // Non-null while a restore or establish owns the session; refreshAt returns null and restore
    // does nothing during that time.
    private var replacingGeneration: Long? = null
    // Lets restore ignore a repeated call for a generation it is already restoring, including
    // while that restore waits on an expiry refresh.
    private var restoringGeneration: Long? = null
    // The single refresh in progress for the current generation, whose result every concurrent
    // caller awaits.
    private var refreshFlight: RefreshFlight? = null
    // Set by signOut and rejected-credential handling so restore won't reload stored credentials;
    // only a successful persistAndPublish clears it.
    private var requiresFreshLogin = false

    // Nullable boundary: null means unauthenticated.
    val accountId: StateFlow<String?> = mutableAccountId.asStateFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()

    suspend fun restore() {
        currentCoroutineContext().ensureActive()
        // Returning inside this block leaves restore before the try, so the finally cleanup never
        // runs for a skipped call.
        val ticket = synchronized(monitor) {
            if (requiresFreshLogin ||
                mutableAccountId.value != null ||
                replacingGeneration != null ||
                restoringGeneration == generation ||
                refreshFlight?.generation == generation
            ) {
                return
            }
            generation++
            replacingGeneration = generation
            restoringGeneration = generation
            generation
        }

        try {
            val session = withContext(ioDispatcher) {
                storageMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    // A superseded load yields null, and the generation check below then discards
                    // it without publishing.
                    if (!isCurrent(ticket)) return@withLock null
                    persistence.load()
                }
            }
            currentCoroutineContext().ensureActive()
            // Expiry is inclusive: with accessExpiresAtMillis 5000 and a clock reading 5000 the
            // session counts as expired.
            val expired = session != null && session.accessExpiresAtMillis <= nowMillis()
            val current = synchronized(monitor) {
                if (generation != ticket) false else {
                    currentSession = session
                    replacingGeneration = null
                    // An expired session is kept in memory but its account is not announced;
                    // refreshAt either publishes rotated tokens or reports a failure.
                    if (!expired) {
                        mutableAccountId.value = session?.accountId
                        mutableError.value = null
                    }
                    true
                }
            }
            // replacingGeneration is already cleared here so refreshAt can proceed, while
            // restoringGeneration still blocks a second restore.
            if (current && expired) refreshAt(ticket)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // reportFailure ignores this when a newer generation took over during the load.
            reportFailure(ticket, "无法恢复安全登录状态，请重新登录。")
        } finally {
            finishReplacement(ticket)
            synchronized(monitor) {
                if (restoringGeneration == ticket) restoringGeneration = null
            }
        }
    }

    suspend fun establish(login: AuthLoginResponse) {
        currentCoroutineContext().ensureActive()
        // Invalid credentials make require throw here, before any state changes or a generation is
        // taken.
        val session = storedSession(login.accountId, login.tokens)
        val (ticket, snapshot) = synchronized(monitor) {
            generation++
            replacingGeneration = generation
            // The snapshot lets persistAndPublish put the earlier session back if this call is
            // cancelled after publishing.
            generation to snapshot()
        }
        try {
            if (!persistAndPublish(ticket, session, snapshot)) {
                // false means a newer operation won the race, so the caller sees it as
                // cancellation rather than success.
                throw CancellationException("Session operation superseded")
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The previously shown account stays visible, since nothing was replaced.
            reportFailure(ticket, "无法安全保存登录状态，请重试。", hideAccount = false)
            throw AuthSessionStorageException(
                message = "无法安全保存登录状态，请重试。",
                cause = cause,
            )
        } finally {
            finishReplacement(ticket)
        }
    }

    // Not tied to a generation, so it refreshes whatever session is current when called.
    suspend fun refresh(): AuthTokens? = refreshAt(expectedGeneration = null)

    private suspend fun refreshAt(expectedGeneration: Long?): AuthTokens? {
        currentCoroutineContext().ensureActive()
        val (flight, leader) = synchronized(monitor) {
            // When called from restore, a changed generation means that restore is stale.
            if (expectedGeneration != null && generation != expectedGeneration) return null
            if (replacingGeneration != null || currentSession == null) return null
            // A second caller in the same generation joins the running flight instead of sending
            // another refresh request.
            refreshFlight?.takeIf { it.generation == generation }?.let {
                return@synchronized it to false
            }
            RefreshFlight(
                generation = generation,
                session = currentSession!!,
                previous = snapshot(),
            ).also { refreshFlight = it } to true
        }
        // Joiners receive exactly what the leader completes, including its cancellation.
        if (!leader) return flight.result.await()

        return try {
            val rotatedTokens = try {
                api.refresh(flight.session.tokens.refreshToken)
            } catch (cause: CancellationException) {
                flight.result.completeExceptionally(cause)
                throw cause
            } catch (cause: Exception) {
                // Rejected credentials sign the user out; other failures are only reported.
                try {
                    // Only an AuthApiException whose code is in INVALID_CREDENTIAL_CODES counts as
                    // rejection; network and other errors leave the session in place.
                    val rejectedCredential = (cause as? AuthApiException)?.code in INVALID_CREDENTIAL_CODES
                    if (rejectedCredential) invalidateRejected(flight.generation)
                    else reportFailure(flight.generation, "暂时无法验证登录状态，请检查网络后重试。")
                } catch (failure: CancellationException) {
                    flight.result.completeExceptionally(failure)
                    throw failure
                } catch (_: Exception) {
                    reportFailure(flight.generation, "无法安全更新登录状态，请重试。")
                    flight.result.complete(null)
                    return null
                }
                flight.result.complete(null)
                return null
            }

            try {
                val rotatedSession = storedSession(flight.session.accountId, rotatedTokens)
                // Once the server has rotated the tokens they are saved even if the caller is
                // cancelled; cancellation is rechecked only afterwards and also reaches the
                // waiters.
                val published = withContext(NonCancellable) {
                    if (persistAndPublish(flight.generation, rotatedSession, flight.previous)) {
                        rotatedTokens
                    } else {
                        null
                    }
                }
                currentCoroutineContext().ensureActive()
                flight.result.complete(published)
                published
            } catch (cause: CancellationException) {
                flight.result.completeExceptionally(cause)
                throw cause
            } catch (_: Exception) {
                reportFailure(flight.generation, "无法安全更新登录状态，请重试。")
                flight.result.complete(null)
                null
            }
        } finally {
            synchronized(monitor) {
                // The identity check keeps a newer generation's flight from being removed by this
                // older one.
                if (refreshFlight === flight) refreshFlight = null
            }
        }
    }

    suspend fun signOut() {
        currentCoroutineContext().ensureActive()
        // Memory and flows are cleared immediately, before any storage or network work.
        val (ticket, accessToken) = synchronized(monitor) {
            generation++
            val token = currentSession?.tokens?.accessToken
            currentSession = null
            replacingGeneration = null
            requiresFreshLogin = true
            mutableAccountId.value = null
            mutableError.value = null
            generation to token
        }
        var cleanupFailure: AuthSessionStorageException? = null
        try {
            // Only clear storage if no newer session has been published meanwhile.
            withContext(NonCancellable + ioDispatcher) {
                storageMutex.withLock {
                    // Storage is cleared only while no session was published after this call
                    // started, so a newer login is never wiped.
                    if (synchronized(monitor) { currentSession == null }) persistence.clear()
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            reportFailure(ticket, "无法清除本地登录凭据，请重试退出。")
            cleanupFailure = AuthSessionStorageException(
                message = "无法清除本地登录凭据，请重试退出。",
                cause = cause,
            )
        }
        // The server logout runs even when local cleanup failed; its errors are ignored.
        accessToken?.let {
            try {
                api.logout(it)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Server-side logout is best effort.
            }
        }
        currentCoroutineContext().ensureActive()
        // A local cleanup failure is raised only after the server logout attempt.
        cleanupFailure?.let { throw it }
    }

    private suspend fun invalidateRejected(ticket: Long) {
        val newTicket = synchronized(monitor) {
            // A rejection that arrives after a newer operation started is ignored, so that newer
            // session survives.
            if (generation != ticket) return
            generation++
            currentSession = null
            requiresFreshLogin = true
            mutableAccountId.value = null
            mutableError.value = "登录状态已失效，请重新登录。"
            generation
        }
        try {
            withContext(NonCancellable + ioDispatcher) {
                storageMutex.withLock {
                    if (synchronized(monitor) { currentSession == null }) persistence.clear()
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            reportFailure(newTicket, "无法清除失效的本地登录凭据，请重试退出。")
            throw AuthSessionStorageException(
                message = "无法清除失效的本地登录凭据，请重试退出。",
                cause = cause,
            )
        }
    }

    // Returns true only when target was written and published under ticket; false when superseded
    // before or after the write.
    private suspend fun persistAndPublish(
        ticket: Long,
        target: StoredAuthSession,
        previous: Snapshot,
    ): Boolean {
        var writeCompleted = false
        var published = false
        return try {
            val stored = withContext(ioDispatcher) {
                storageMutex.withLock {
                    currentCoroutineContext().ensureActive()
                    if (!isCurrent(ticket)) return@withLock false
                    persistence.save(target)
                    writeCompleted = true
                    currentCoroutineContext().ensureActive()
                    val committed = synchronized(monitor) {
                        // A generation change during save leaves disk holding target while memory
                        // holds something else, which reconcileDisk corrects.
                        if (generation != ticket) return@synchronized false
                        currentSession = target
                        requiresFreshLogin = false
                        replacingGeneration = null
                        mutableAccountId.value = target.accountId
                        mutableError.value = null
                        published = true
                        true
                    }
                    if (!committed) {
                        // A newer generation took over after the write; bring the
                        // stored state back in line with it.
                        withContext(NonCancellable) { reconcileDisk() }
                    }
                    committed
                }
            }
            currentCoroutineContext().ensureActive()
            stored
        } catch (cause: CancellationException) {
            // Rollback is only needed when the write reached disk; an earlier cancellation left
            // storage untouched.
            if (writeCompleted) withContext(NonCancellable + ioDispatcher) {
                storageMutex.withLock {
                    synchronized(monitor) {
                        // The previous state is restored only if this call published and nothing
                        // replaced it since; the generation bump then makes work holding this
                        // ticket stale.
                        if (published && generation == ticket &&
                            currentSession === target
                        ) {
                            generation++
                            currentSession = previous.session
                            requiresFreshLogin = previous.requiresFreshLogin
                            mutableAccountId.value = previous.accountId
                            replacingGeneration = null
                        }
                    }
                    try {
                        // Rewrites disk to match whatever currentSession is now, either the
                        // restored previous session or a newer one.
                        reconcileDisk()
                    } catch (_: Exception) {
                        mutableError.value = "无法安全清理已取消的登录状态，请重新登录。"
                    }
                }
            }
            throw cause
        }
    }

    // Callers must hold storageMutex; it writes the in-memory session to disk, or clears disk when
    // there is none.
    private fun reconcileDisk() {
        val target = synchronized(monitor) { currentSession }
        try {
            target?.let(persistence::save) ?: persistence.clear()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // On a failed write the session is dropped in memory and a clear is attempted, so
            // memory and disk agree on being signed out.
            synchronized(monitor) {
                generation++
                currentSession = null
                requiresFreshLogin = true
                replacingGeneration = null
                mutableAccountId.value = null
                mutableError.value = "无法安全保存登录状态，请重新登录。"
            }
            try {
                persistence.clear()
            } catch (clearFailure: Exception) {
                // Keeps the clear failure attached to the original write failure instead of losing
                // it.
                cause.addSuppressed(clearFailure)
            }
            throw AuthSessionStorageException(
                message = "无法安全保存登录状态，请重新登录。",
                cause = cause,
            )
        }
    }

    private fun storedSession(accountId: String, tokens: AuthTokens): StoredAuthSession {
        require(
            accountId.isNotBlank() &&
                tokens.accessToken.isNotBlank() &&
                tokens.refreshToken.isNotBlank() &&
                tokens.tokenType.isNotBlank() &&
                tokens.expiresIn > 0
        ) { "Invalid session credentials" }
        // A negative clock is treated as 0; with now 10_000 and expiresIn 3600 the expiry is
        // 3_610_000.
        val now = nowMillis().coerceAtLeast(0L)
        val lifetimeMillis = tokens.expiresIn.toLong() * 1_000L
        // Saturates at Long.MAX_VALUE instead of overflowing when the clock is near the maximum.
        val expiresAt = if (now <= Long.MAX_VALUE - lifetimeMillis) {
            now + lifetimeMillis
        } else {
            Long.MAX_VALUE
        }
        return StoredAuthSession(accountId, tokens, expiresAt)
    }

    private fun isCurrent(ticket: Long) = synchronized(monitor) { generation == ticket }

    private fun finishReplacement(ticket: Long) {
        synchronized(monitor) {
            if (replacingGeneration == ticket) replacingGeneration = null
        }
    }

    // Stale tickets change nothing; by default the account is hidden along with showing the
    // message.
    private fun reportFailure(
        ticket: Long,
        message: String,
        hideAccount: Boolean = true,
    ) {
        synchronized(monitor) {
            if (generation != ticket) return
            if (hideAccount) mutableAccountId.value = null
            mutableError.value = message
        }
    }

    // Reads several guarded fields, so callers must hold monitor; both call sites do.
    private fun snapshot() = Snapshot(
        session = currentSession,
        accountId = mutableAccountId.value,
        requiresFreshLogin = requiresFreshLogin,
    )

    private data class Snapshot(
        val session: StoredAuthSession?,
        val accountId: String?,
        val requiresFreshLogin: Boolean,
    )

    // Binds a refresh to the generation and session it started from, plus the state to roll back
    // to.
    private class RefreshFlight(
        val generation: Long,
        val session: StoredAuthSession,
        val previous: Snapshot,
    ) {
        val result: CompletableDeferred<AuthTokens?> = CompletableDeferred()
    }

    private companion object {
        /**
         * API error codes that refreshAt treats as rejected credentials, signing the user out.
         */
        val INVALID_CREDENTIAL_CODES = setOf(100013, 100014, 100015)
    }
}
