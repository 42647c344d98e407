/*
 * Sets up the app-wide auth runtime. Construction links the HTTP API to a persisted remote session
 * and starts preparation on a main-thread supervisor scope. Preparation builds the device client
 * on the IO dispatcher, publishes it through client, then restores the session. Any failure other
 * than cancellation becomes a user-facing message in preparationError. Login results are committed
 * through a tracker whose progress is exposed as loginCommitInProgress. Both SMS cooldowns read
 * the monotonic elapsed-realtime clock.
 */
package com.velbero.csj.auth

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.velbero.csj.BuildConfig
import com.velbero.csj.auth.session.AndroidAuthSessionPersistence
import com.velbero.csj.auth.session.AuthSessionPersistence
import com.velbero.csj.auth.session.RemoteAuthSession
import com.velbero.csj.auth.sms.SmsResendCooldown
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRuntime(context: Context) {
    private val application = context.applicationContext
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so prepare can launch again
     * later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var preparing: Job? = null

    val api: AuthApi = HttpAuthApi(BuildConfig.AUTH_BASE_URL)
    val session: RemoteAuthSession
    val cooldown = SmsResendCooldown(SystemClock::elapsedRealtime)
    val submissionCooldown = SmsResendCooldown(SystemClock::elapsedRealtime)

    private val mutableClient = MutableStateFlow<AuthClient?>(null)
    val client: StateFlow<AuthClient?> = mutableClient.asStateFlow()
    private val mutablePreparationError = MutableStateFlow<String?>(null)
    val preparationError: StateFlow<String?> = mutablePreparationError.asStateFlow()
    private val loginCommits = LoginCommitTracker()
    val loginCommitInProgress: StateFlow<Boolean> = loginCommits.inProgress

    init {
        val persistence: AuthSessionPersistence =
            AndroidAuthSessionPersistence(application, BuildConfig.AUTH_BASE_URL)
        session = RemoteAuthSession(api, persistence)
        // session is assigned before prepare runs, because the launched coroutine calls
        // session.restore.
        prepare()
    }

    // Runs the session commit through the tracker so its progress is observable.
    suspend fun establishFromLogin(login: AuthLoginResponse) {
        loginCommits.track { session.establish(login) }
    }

    fun prepare() {
        // Calls made while a preparation is running are ignored; once it finishes or fails, a new
        // call starts a fresh attempt.
        if (preparing?.isActive == true) return
        preparing = scope.launch {
            try {
                // Clears the previous error so a retry does not show a stale message.
                mutablePreparationError.value = null
                mutableClient.value = withContext(Dispatchers.IO) { createClient() }
                session.restore()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a preparation failure.
                throw error
            } catch (error: Exception) {
                // If only restore failed, client stays published while the error is shown.
                mutablePreparationError.value = "暂时无法恢复登录，请重试"
            }
        }
    }

    private fun createClient(): AuthClient {
        val preferences = application.getSharedPreferences(
            "csj_auth_installation",
            Context.MODE_PRIVATE
        )
        // A failing read is treated like a missing id.
        val stored = runCatching {
            preferences.getString("device_id", null)
        }.getOrNull()
        // A stored id is reused only if it is a canonical UUID; otherwise a new one is persisted.
        val deviceId = stored.takeIf {
            // The round trip rejects non-canonical text that UUID.fromString still parses, such as
            // an uppercase UUID, whose toString comes back lowercase and so differs.
            it?.let { value -> runCatching { UUID.fromString(value).toString() == value }
                .getOrDefault(false) } == true
        } ?: UUID.randomUUID().toString().also { created ->
            if (!preferences.edit().putString("device_id", created).commit()) {
                throw IOException("Installation identity unavailable")
            }
        }
        // Each field is cut to a fixed maximum of 32, 64, 32 or 16 characters.
        return AuthClient(
            deviceId = deviceId,
            appVersion = "0.1.0-mock".take(32),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".take(64),
            osVersion = Build.VERSION.RELEASE.take(32),
            locale = Locale.getDefault().toLanguageTag().take(16)
        )
    }
}
