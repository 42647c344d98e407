/*
 * Shows a web verification page inside a tab, with a loading and retry cover drawn over it.
 * VerificationTabHost composes VerificationScreen only after the tab is first active, then keeps
 * it composed and only skips placing it, so the WebView and its state survive tab switches.
 * VerificationScreen stacks VerificationPage above the bottom navigation. VerificationPage owns
 * one WebView and a PageState of LOADING, READY or FAILED, which its WebViewClient callbacks
 * drive. The page becomes READY only after the viewport script has run, root-path content has
 * appeared and a frame has been drawn; until then VerificationLoadCover hides the web content.
 */
package com.velbero.csj.verify

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.velbero.csj.R
import com.velbero.csj.home.CsjBottomNavigation
import com.velbero.csj.home.CsjNavigationTab
import com.velbero.csj.home.csjBottomNavigationHeight

/**
 * Keeps the verification screen alive across tab switches while showing content() underneath it.
 */
@Composable
fun VerificationTabHost(
    active: Boolean,
    onHome: () -> Unit,
    onEvidence: () -> Unit,
    onAccount: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Latches to true and is never reset, so once the tab has been opened the screen stays in
    // composition after it loses focus.
    var activated by remember { mutableStateOf(false) }
    if (active && !activated) {
        // The write happens in SideEffect, after the composition succeeds; on that first active
        // pass activated is still false, but the check below lets the screen through because
        // active is true.
        SideEffect { activated = true }
    }
    Box(Modifier.fillMaxSize()) {
        content()
        // Until the first activation nothing extra is composed, so no WebView is created for a tab
        // that has never been opened.
        if (!active && !activated) return@Box
        Layout(
            content = {
                VerificationScreen(
                    active = active,
                    onHome = onHome,
                    onEvidence = onEvidence,
                    onAccount = onAccount,
                )
            },
            measurePolicy = remember(active) {
                // The policy is re-remembered whenever active flips, so a new policy instance
                // triggers a relayout with the new placement rule.
                MeasurePolicy { measurables, constraints ->
                    val placeable = measurables.single().measure(constraints)
                    // The child is always measured and reports its size, whatever the value of
                    // active.
                    layout(placeable.width, placeable.height) {
                        // When inactive the child is measured but not placed, so it draws nothing
                        // and gets no input while its remembered state is kept.
                        if (active) placeable.place(0, 0)
                    }
                }
            },
        )
    }
}

@Composable
private fun VerificationScreen(
    active: Boolean,
    onHome: () -> Unit,
    onEvidence: () -> Unit,
    onAccount: () -> Unit,
) {
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(if (active) Modifier.background(VerificationBackground) else Modifier),
    ) {
        // Scales the layout to the width capped at 520dp, divided by 426.5; for example a 360dp
        // window gives about 0.844, and any window 520dp or wider gives about 1.219.
        val scale = minOf(maxWidth, 520.dp).value / 426.5f
        // At a scale of 0.844 this is about 4.2dp, applied above and below the navigation bar.
        val shellGap = 5.dp * scale

        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            VerificationPage(
                active = active,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds(),
            )
            // Only the active screen draws the real navigation bar.
            if (active) {
                CsjBottomNavigation(
                    scale,
                    onEvidence,
                    {},
                    onAccount,
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = shellGap)
                        .widthIn(max = 504.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp * scale),
                    CsjNavigationTab.VERIFICATION,
                    onHome,
                )
            } else {
                // Reserves csjBottomNavigationHeight plus the same two shellGap paddings the bar
                // carries, so the weighted page area keeps its height whether or not the bar is
                // shown.
                Spacer(Modifier.height(csjBottomNavigationHeight(scale) + shellGap * 2))
            }
        }
    }
}

@Composable
private fun VerificationPage(active: Boolean, modifier: Modifier) {
    // Holds the live WebView so the back handler and retry can reach it; stillLoading compares
    // against it so callbacks from a released view are ignored.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var pageState by remember { mutableStateOf(PageState.LOADING) }
    var canGoBack by remember { mutableStateOf(false) }
    // System back walks the web history only while the tab is active, the WebView has history and
    // the page has not failed; otherwise back goes to outer handlers.
    val webGoBackEnabled = active && canGoBack && pageState != PageState.FAILED
    // goBack runs on whichever WebView is current, and does nothing if none is.
    BackHandler(webGoBackEnabled) { webView?.goBack() }
    Box(modifier.then(if (active) Modifier.background(VerificationBackground) else Modifier)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                val viewportFallback = context.resources.openRawResource(R.raw.csj_verify_viewport_fallback)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                WebView(context).apply {
                    // A white background shows while the first page draws.
                    setBackgroundColor(android.graphics.Color.WHITE)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // File and content URLs are refused, and so is mixed content.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // The page gets a wide viewport and starts zoomed out to fit it.
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    // Lets the WebView rasterize content even while it is not visible.
                    settings.offscreenPreRaster = true
                    webViewClient = object : WebViewClient() {
                        // Counts page starts for verification URLs; each readiness chain captures
                        // the value and stops once a newer start has bumped it.
                        private var pageRevision = 0L

                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // 主框架跳出验证站点时拦截导航。
                            return request.isForMainFrame && !isVerificationUrl(request.url.toString())
                        }

                        override fun onPageStarted(
                            view: WebView,
                            url: String?,
                            favicon: Bitmap?,
                        ) {
                            // Only starts for verification URLs reset the state to LOADING; other
                            // starts leave pageState as it is.
                            if (isVerificationUrl(url)) {
                                pageRevision++
                                pageState = PageState.LOADING
                            }
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // Refreshed on every finish, before the early returns, so the back
                            // handler stays accurate even for rejected URLs.
                            canGoBack = view.canGoBack()
                            if (url == null || !isVerificationUrl(url)) return
                            // If an error already set FAILED, or the page is already READY, no new
                            // readiness check is started.
                            if (pageState != PageState.LOADING) return
                            val revision = pageRevision
                            // The raw fallback script always runs first; its result is ignored,
                            // and checks continue only from its callback.
                            view.evaluateJavascript(viewportFallback) {
                                if (!stillLoading(view, url, revision)) return@evaluateJavascript
                                // The root page waits for rendered app content; any other path
                                // only waits for a drawn frame.
                                if (Uri.parse(url).path == "/") {
                                    waitForHomeContent(
                                        view = view,
                                        url = url,
                                        revision = revision,
                                        deadline = SystemClock.uptimeMillis() + RENDER_WAIT_MS,
                                    )
                                } else {
                                    markReadyWhenDrawn(view, url, revision)
                                }
                            }
                        }

                        // All four must hold: the view is still the current one, its URL has not
                        // changed, no newer page has started and nothing has moved the state away
                        // from LOADING.
                        private fun stillLoading(
                            view: WebView,
                            url: String,
                            revision: Long,
                        ): Boolean = webView === view &&
                            view.url == url &&
                            revision == pageRevision &&
                            pageState == PageState.LOADING

                        // Polls every RENDER_CHECK_INTERVAL_MS until the deadline set at the first
                        // check, so at most about 10000 / 120 ≈ 84 polls.
                        private fun waitForHomeContent(
                            view: WebView,
                            url: String,
                            revision: Long,
                            deadline: Long,
                        ) {
                            if (!stillLoading(view, url, revision)) return
                            view.evaluateJavascript(VERIFY_HOME_HAS_CONTENT) { value ->
                                if (!stillLoading(view, url, revision)) return@evaluateJavascript
                                // evaluateJavascript returns a JSON-encoded result, so a
                                // JavaScript true arrives as the string "true".
                                if (value == "true") {
                                    markReadyWhenDrawn(view, url, revision)
                                } else if (SystemClock.uptimeMillis() < deadline) {
                                    view.postDelayed(
                                        { waitForHomeContent(view, url, revision, deadline) },
                                        RENDER_CHECK_INTERVAL_MS,
                                    )
                                } else {
                                    // If no content appears before the deadline, the page is
                                    // marked FAILED, which brings up the retry cover.
                                    pageState = PageState.FAILED
                                }
                            }
                        }

                        // Sends the revision as the request id and gets it back in onComplete,
                        // which fires once the current DOM state has been drawn; READY is set only
                        // if nothing newer has started by then.
                        private fun markReadyWhenDrawn(view: WebView, url: String, revision: Long) {
                            view.postVisualStateCallback(
                                revision,
                                object : WebView.VisualStateCallback() {
                                    override fun onComplete(requestId: Long) {
                                        if (stillLoading(view, url, requestId)) {
                                            pageState = PageState.READY
                                        }
                                    }
                                },
                            )
                        }

                        // In-page history changes also update canGoBack, without waiting for a
                        // page finish.
                        override fun doUpdateVisitedHistory(
                            view: WebView,
                            url: String?,
                            isReload: Boolean,
                        ) {
                            canGoBack = view.canGoBack()
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // 只有主文档失败才进入出错状态。
                            if (request.isForMainFrame) pageState = PageState.FAILED
                        }

                        // An HTTP error status on the main document fails the page as well; errors
                        // in subresources are ignored.
                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            errorResponse: WebResourceResponse,
                        ) {
                            if (request.isForMainFrame) pageState = PageState.FAILED
                        }
                    }
                    // Stored before loadUrl so the identity check in stillLoading passes for the
                    // first load's callbacks.
                    webView = this
                    loadUrl(VERIFICATION_URL)
                }
            },
            update = { view ->
                if (!active && view.hasFocus()) {
                    // Leaving the tab while the WebView has focus drops the focus and hides the
                    // soft keyboard.
                    view.clearFocus()
                    // The safe cast gives null if the service is not an InputMethodManager, and
                    // then the keyboard is not hidden.
                    val input = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    input?.hideSoftInputFromWindow(view.windowToken, 0)
                }
                view.visibility = if (active && pageState != PageState.FAILED) View.VISIBLE else View.INVISIBLE
                view.importantForAccessibility = if (!active || pageState != PageState.READY) {
                    // Until the page is active and READY, the view and its children are hidden
                    // from accessibility, so screen readers skip content under the cover; the view
                    // is also INVISIBLE, not GONE, when inactive or failed, which keeps its size.
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                }
            },
            onRelease = { view ->
                if (webView === view) webView = null
                view.stopLoading()
                view.destroy()
            },
        )
        // The cover appears at once and fades out over 200 ms when the page becomes READY.
        if (active) {
            AnimatedVisibility(
                visible = pageState != PageState.READY,
                modifier = Modifier.matchParentSize(),
                enter = EnterTransition.None,
                exit = fadeOut(tween(200)),
            ) {
                val failed = pageState == PageState.FAILED
                VerificationLoadCover(failed = failed) {
                    // Resets to LOADING before reloading so the spinner replaces the retry button
                    // at once; the reload starts from VERIFICATION_URL, not from the page that failed.
                    pageState = PageState.LOADING
                    webView?.loadUrl(VERIFICATION_URL)
                }
            }
        }
    }
}

@Composable
private fun VerificationLoadCover(failed: Boolean, onRetry: () -> Unit) {
    // While loading, every pointer change is consumed so touches never reach the WebView under the
    // cover; in the failed state touches pass through normally.
    Box(
        Modifier
            .fillMaxSize()
            .background(VerificationBackground)
            .then(if (failed) Modifier else Modifier.pointerInput(Unit) {
                // The loop only ends when the modifier leaves composition and its coroutine is
                // cancelled.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }),
        contentAlignment = Alignment.Center,
    ) {
        // The polite live region announces the switch between the loading and failure messages.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!failed) VerificationLoadingRing()
            BasicText(
                text = if (failed) "验证网站暂时无法加载" else "正在加载验证页…",
                style = TextStyle(color = VerificationInk, fontSize = 15.sp),
            )
            if (failed) {
                // Keeps the retry target at least 48dp tall.
                Box(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button, onClick = onRetry)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = "重试",
                        style = TextStyle(color = VerificationAccent, fontSize = 14.sp),
                    )
                }
            }
        }
    }
}

@Composable
private fun VerificationLoadingRing() {
    val transition = rememberInfiniteTransition(label = "验证页加载")
    // Rotates from -90° to 270°, one full turn per second with linear easing; both ends point the
    // same way, so the restart has no visible jump.
    val rotation by transition.animateFloat(
        initialValue = -90f,
        targetValue = 270f,
        animationSpec = infiniteRepeatable(tween(1_000, easing = LinearEasing), RepeatMode.Restart),
        label = "加载环",
    )
    // The track and the arc are inset by half the stroke so the line stays inside the canvas; at
    // 36dp with a 2.5dp stroke the radius is 16.75dp, and the arc sweeps 100° from the current
    // rotation with rounded ends.
    val draw: DrawScope.() -> Unit = {
        val stroke = 2.5.dp.toPx()
        drawCircle(
            color = Color(0xFFE0E5FB),
            radius = size.minDimension / 2f - stroke / 2f,
            style = Stroke(width = stroke),
        )
        drawArc(
            color = VerificationAccent,
            startAngle = rotation,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(size.width - stroke, size.height - stroke),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
    Canvas(Modifier.size(36.dp), draw)
}

/**
 * Interval between checks for root-page content.
 */
private const val RENDER_CHECK_INTERVAL_MS = 120L
/**
 * Total time allowed for root-page content before the page is marked FAILED.
 */
private const val RENDER_WAIT_MS = 10_000L
/**
 * True only when the #app element exists, has a child element and has a positive height; if #app
 * is missing, optional chaining yields undefined and Boolean gives false.
 */
private const val VERIFY_HOME_HAS_CONTENT =
    "Boolean(document.getElementById('app')?.firstElementChild && " +
        "document.getElementById('app').getBoundingClientRect().height > 0)"
/**
 * Shared by the screen, the page box and the load cover, so the cover blends into the surrounding
 * background.
 */
private val VerificationBackground = Color(0xFFF5F7FF)
private val VerificationInk = Color(0xFF182B50)
private val VerificationAccent = Color(0xFF4845C5)
