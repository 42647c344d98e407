/*
 * Drives an SMS login screen by keeping one SmsLoginState in a StateFlow that is only written
 * under a single lock, while coroutines on the supplied scope load agreements, send codes and log
 * in. Each send or login takes a ticket from revision, and its results are written through change
 * only while that ticket is still current. Editing the phone, withdrawing consent, reloading
 * agreements or closing therefore drops stale responses without extra checks. Agreement loads use
 * their own agreementRevision counter, and a ticker refreshes both cooldown countdowns. After
 * close, every public method returns without effect.
 */
package com.velbero.csj.auth.sms

import com.velbero.csj.auth.AuthApi
import com.velbero.csj.auth.AuthApiException
import com.velbero.csj.auth.AuthClient
import com.velbero.csj.auth.AuthLoginResponse
import com.velbero.csj.auth.SmsScene
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Two cooldowns are kept: cooldown gates requestCode and is extended by send results, while
 * submissionCooldown gates submit and is extended by retry-after values from login failures.
 */
class SmsLoginController(
    private val api: AuthApi,
    private val client: AuthClient,
    private val onAuthenticated: suspend (AuthLoginResponse) -> Unit,
    private val cooldown: SmsResendCooldown,
    private val scope: CoroutineScope,
    private val submissionCooldown: SmsResendCooldown = cooldown.independentWindow(),
) {
    /**
     * Guards state, both counters and the job fields; callers and coroutines both take it, and JVM
     * monitors are reentrant, so change can be called from code already holding it.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow(
        SmsLoginState(
            cooldownSeconds = cooldown.remainingSeconds(),
            submissionCooldownSeconds = submissionCooldown.remainingSeconds(),
        ),
    )
    /**
     * Bumped by invalidateRequest and by every new send or login, so a job's ticket equals
     * revision only until the next such action.
     */
    private var revision = 0L
    /**
     * Kept apart from revision so that starting a send or login never discards an agreement load;
     * only a newer load or close bumps it.
     */
    private var agreementRevision = 0L
    private var request: Job? = null
    private var agreementsRequest: Job? = null
    private val ticker: Job
    private var closed = false

    val state: StateFlow<SmsLoginState> = mutableState.asStateFlow()

    init {
        // Periodically refreshes the remaining cooldown seconds shown in the state.
        ticker = scope.launch {
            while (isActive) {
                delay(COOLDOWN_TICK_MILLIS)
                // The closed check is needed because cancelling the ticker may not stop a tick
                // that is already past its delay.
                synchronized(lock) {
                    if (!closed) {
                        mutableState.value = state.value.copy(
                            cooldownSeconds = cooldown.remainingSeconds(),
                            submissionCooldownSeconds = submissionCooldown.remainingSeconds(),
                        )
                    }
                }
            }
        }
        // Runs last in init, after lock, state and ticker exist, because loadAgreements uses all
        // of them.
        loadAgreements()
    }

    fun updatePhone(value: String) = synchronized(lock) {
        if (closed) return@synchronized
        // Input such as " 138 0000 0000" becomes "13800000000", so typing a space changes nothing
        // and does not cancel a send in flight.
        val normalized = value.filterNot(Char::isWhitespace)
        if (normalized == state.value.phone) return@synchronized
        // A real change cancels any send or login and clears the code and expiry, since they
        // belonged to the previous number.
        invalidateRequest()
        mutableState.value = state.value.copy(
            phone = normalized,
            code = "",
            isSending = false,
            isSubmitting = false,
            codeLifetimeSeconds = 0,
            message = null,
            requestId = null,
            codeNeedsResend = false,
        )
    }

    fun updateCode(value: String) = synchronized(lock) {
        // Edits are ignored during submission, so the shown code stays the one the login call was
        // given.
        if (closed || state.value.isSubmitting) return@synchronized
        mutableState.value = state.value.copy(code = value, message = null, requestId = null)
    }

    fun setConsent(value: Boolean) = synchronized(lock) {
        if (closed) return@synchronized
        // Only withdrawing consent cancels work; granting it keeps any running request and its
        // busy flags.
        if (!value) invalidateRequest()
        // Consent is stored as true only when agreementsReady holds; otherwise it stays false and
        // AGREEMENT_REQUIRED is shown.
        mutableState.value = state.value.copy(
            consent = value && state.value.agreementsReady,
            isSending = if (value) state.value.isSending else false,
            isSubmitting = if (value) state.value.isSubmitting else false,
            message = if (value && !state.value.agreementsReady) AGREEMENT_REQUIRED else null,
            requestId = null,
        )
    }

    fun loadAgreements() = synchronized(lock) {
        // A second call while loading is ignored, so repeated taps never start parallel loads.
        if (closed || state.value.agreementsLoading) return@synchronized
        // Consent is reset and any send or login is cancelled, because consent referred to the
        // agreement list being replaced.
        invalidateRequest()
        val generation = ++agreementRevision
        mutableState.value = state.value.copy(
            consent = false,
            isSending = false,
            isSubmitting = false,
            agreements = emptyList(),
            agreementsLoading = true,
        )
        agreementsRequest = scope.launch {
            try {
                val agreements = api.agreements()
                ensureActive()
                synchronized(lock) {
                    // A newer load or close has bumped agreementRevision, so this result is
                    // dropped.
                    if (closed || generation != agreementRevision) return@launch
                    val next = state.value.copy(
                        agreements = agreements,
                        agreementsLoading = false,
                    )
                    // The loading flag is cleared either way, but a list that fails
                    // agreementsReady shows a retry message instead of enabling consent.
                    mutableState.value = if (next.agreementsReady) {
                        next
                    } else {
                        next.copy(message = "暂时无法加载完整协议，请重试", requestId = null)
                    }
                }
            } catch (failure: CancellationException) {
                // Rethrown so the job ends as cancelled instead of reporting an error.
                throw failure
            } catch (failure: Exception) {
                synchronized(lock) {
                    if (closed || generation != agreementRevision) return@launch
                    val apiFailure = failure as? AuthApiException
                    mutableState.value = state.value.copy(
                        message = apiFailure?.message ?: "暂时无法加载协议，请重试",
                        requestId = apiFailure?.requestId,
                        agreementsLoading = false,
                    )
                }
            }
        }
    }

    fun requestCode(captchaTicket: String? = null) = synchronized(lock) {
        if (closed || state.value.isBusy || state.value.authenticated) return@synchronized
        // The fresh cooldown value is published even when validation fails below, so the countdown
        // updates immediately rather than on the next tick.
        val snapshot = state.value.copy(
            cooldownSeconds = cooldown.remainingSeconds(),
        )
        mutableState.value = snapshot
        val validationError = snapshot.validate(requireCode = false)
        if (validationError != null) {
            mutableState.value = snapshot.copy(message = validationError, requestId = null)
            return@synchronized
        }
        // During cooldown the call returns without a message; the countdown in state tells the
        // user why.
        if (snapshot.cooldownSeconds > 0) return@synchronized
        // captchaRequired is set by an earlier send response or failure, and a send without a
        // ticket is refused.
        if (snapshot.captchaRequired && captchaTicket.isNullOrBlank()) {
            mutableState.value = snapshot.copy(message = CAPTCHA_REQUEST_FAILED, requestId = null)
            return@synchronized
        }
        val ticket = ++revision
        mutableState.value = snapshot.copy(isSending = true, message = null, requestId = null)
        // UNDISPATCHED runs the coroutine on the caller's thread, still inside the lock, until its
        // first suspension; request is assigned only once launch returns.
        request = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                try {
                    val send = api.sendCode(
                        mobile = snapshot.phone,
                        scene = SmsScene.LOGIN,
                        agreementAccepted = true,
                        captchaTicket = captchaTicket,
                    )
                    ensureActive()
                    change(ticket) {
                        // The cooldown is extended before it is read, so a resendAfterSeconds of
                        // 60 shows about 60 seconds right away.
                        cooldown.extend(send.resendAfterSeconds)
                        it.copy(
                            code = "",
                            cooldownSeconds = cooldown.remainingSeconds(),
                            codeLifetimeSeconds = send.expiresIn,
                            message = SEND_SUCCESS,
                            requestId = null,
                            captchaRequired = send.captchaRequired,
                            codeNeedsResend = false,
                        )
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    showFailure(ticket, failure, forSending = true)
                }
            } finally {
                // This runs only for the current ticket; whoever invalidated the request has
                // already reset isSending, and close resets the whole state.
                change(ticket) { it.copy(isSending = false) }
            }
        }
    }

    fun submit() = synchronized(lock) {
        if (closed || state.value.isBusy || state.value.authenticated) return@synchronized
        val snapshot = state.value.copy(
            submissionCooldownSeconds = submissionCooldown.remainingSeconds(),
        )
        mutableState.value = snapshot
        val validationError = snapshot.validate(requireCode = true)
        if (validationError != null) {
            mutableState.value = snapshot.copy(message = validationError, requestId = null)
            return@synchronized
        }
        // Submission is refused without a message during its cooldown or after a failure marked
        // the code as needing a resend, until a successful send clears that flag.
        if (snapshot.submissionCooldownSeconds > 0 || snapshot.codeNeedsResend) return@synchronized
        val ticket = ++revision
        mutableState.value = snapshot.copy(isSubmitting = true, message = null, requestId = null)
        request = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var sessionEstablished = false
            var reloadAgreements = false
            try {
                try {
                    // The login records the version of the USER agreement from the snapshot the
                    // user consented to.
                    val consentVersion = snapshot.agreements.first { it.type == "USER" }.version
                    val session = api.login(
                        mobile = snapshot.phone,
                        code = snapshot.code,
                        agreementAccepted = true,
                        client = client,
                        agreementVersion = consentVersion,
                    )
                    ensureActive()
                    // If the request was superseded while login ran, onAuthenticated is never
                    // called.
                    if (!isCurrent(ticket)) {
                        return@launch
                    }
                    // Set before the callback, so a failure inside onAuthenticated is shown as a
                    // persistence failure rather than as a login error.
                    sessionEstablished = true
                    onAuthenticated(session)
                    ensureActive()
                    change(ticket) {
                        it.copy(
                            code = "",
                            message = null,
                            requestId = null,
                            authenticated = true,
                        )
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    if (sessionEstablished) {
                        // The code is cleared because login has already accepted it, so it cannot
                        // be sent again.
                        change(ticket) {
                            it.copy(
                                code = "",
                                message = SESSION_PERSISTENCE_FAILED,
                                requestId = null,
                            )
                        }
                    } else {
                        showFailure(ticket, failure)
                        // An outdated agreement version requires reloading the agreements.
                        reloadAgreements = (failure as? AuthApiException)?.code == 400_003
                    }
                }
            } finally {
                change(ticket) { it.copy(isSubmitting = false) }
            }
            // This runs after the finally block has cleared isSubmitting; loadAgreements takes the
            // lock itself and bumps revision, which this finished job no longer needs.
            if (reloadAgreements && isCurrent(ticket)) {
                loadAgreements()
            }
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return@synchronized
            closed = true
            invalidateRequest()
            // Bumping agreementRevision drops a load result even if it arrives after the cancel.
            agreementRevision += 1
            agreementsRequest?.cancel()
            ticker.cancel()
            // All fields return to defaults except the cooldowns, so remaining waits stay visible.
            mutableState.value = SmsLoginState(
                cooldownSeconds = cooldown.remainingSeconds(),
                submissionCooldownSeconds = submissionCooldown.remainingSeconds(),
            )
        }
    }

    /**
     * The first failing check wins, so an invalid phone is reported even when consent is also
     * missing.
     */
    private fun SmsLoginState.validate(requireCode: Boolean): String? = when {
        !validMobile(phone) -> "请输入正确的手机号"
        !agreementsReady -> AGREEMENT_REQUIRED
        !consent -> "请先阅读并同意用户协议和隐私政策"
        requireCode && !validSmsCode(code) -> "请输入 4～6 位短信验证码"
        else -> null
    }

    private fun showFailure(
        ticket: Long,
        failure: Exception,
        forSending: Boolean = false,
    ) {
        // Non-API failures get the generic network message, no requestId and no cooldown change.
        val apiFailure = failure as? AuthApiException
        change(ticket) {
            // Retry-after extends the cooldown of the action that failed; a failed login with code
            // 200_003 and retryAfterSeconds 30 extends submissionCooldown by 30, clears the code
            // and sets codeNeedsResend.
            apiFailure?.retryAfterSeconds?.let { retryAfter ->
                (if (forSending) cooldown else submissionCooldown).extend(retryAfter)
            }
            it.copy(
                cooldownSeconds = cooldown.remainingSeconds(),
                submissionCooldownSeconds = submissionCooldown.remainingSeconds(),
                message = apiFailure?.message ?: "网络异常，请检查网络后重试",
                requestId = apiFailure?.requestId,
                code = if (apiFailure?.code in setOf(200_002, 200_003, 400_003)) "" else it.code,
                consent = apiFailure?.code != 400_003 && it.consent,
                codeNeedsResend = it.codeNeedsResend || apiFailure?.code == 200_003,
                captchaRequired = it.captchaRequired || apiFailure?.code == 200_006,
            )
        }
    }

    /**
     * Callers already hold the lock; bumping revision makes the cancelled job's later change calls
     * no-ops even if it is still running.
     */
    private fun invalidateRequest() {
        revision += 1
        request?.cancel()
        request = null
    }

    private fun isCurrent(ticket: Long): Boolean = synchronized(lock) {
        !closed && ticket == revision
    }

    // Applies the transform only while the ticket still belongs to the latest request.
    private fun change(
        ticket: Long,
        transform: (SmsLoginState) -> SmsLoginState,
    ) = synchronized(lock) {
        // The closed check keeps late jobs from overwriting the reset state that close publishes.
        if (closed || ticket != revision) return@synchronized
        mutableState.value = transform(state.value)
    }

    private companion object {
        /**
         * At a 250 ms tick, the displayed seconds lag the real cooldown by at most a quarter
         * second.
         */
        const val COOLDOWN_TICK_MILLIS = 250L
        const val SEND_SUCCESS = "验证码已发送，请注意查收"
        const val SESSION_PERSISTENCE_FAILED =
            "暂时无法保存登录状态，请重新获取验证码后重试"
        const val AGREEMENT_REQUIRED =
            "请先加载用户协议和隐私政策"
        const val CAPTCHA_REQUEST_FAILED =
            "当前操作需要安全验证，请稍后重试"
    }
}
