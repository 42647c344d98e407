package com.velbero.csj

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.velbero.csj.verify.VERIFICATION_URL
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.auth.AuthServer
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The app as it starts: MainActivity through CsjApplication's Dagger component, against the stub
 * auth server. The first test is also the README's start command: it prints the texts of the first
 * screen and saves a screenshot of it (target/start-screen.png). The screens are driven through
 * their semantics trees.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        AuthServer.start()
    }

    @After
    fun tearDown() {
        close(controller)
        AuthServer.stop()
    }

    @Test
    fun startsOnTheHomePage() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val texts = waitForTexts { it.containsAll(listOf("拍照取证", "录像取证", "录音取证", "录屏取证", "首页", "证据", "验证", "我的")) }
        println("csj first screen: " + texts.joinToString(" | "))
        val decor = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val screenshot = File("target/start-screen.png")
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("csj screenshot: ${screenshot.absolutePath}")
        assertTrue(texts.containsAll(listOf("csj", "现场采集，可信存证", "取证维权课堂")))
    }

    @Test
    fun signedOutCaptureOpensLoginAndSignInAsksForAnotherTap() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForTexts { "拍照取证" in it }
        click("拍照取证")
        signIn("13900000011")
        waitForTexts { "已登录，请再次点击拍照取证" in it && "拍照取证" in it }
    }

    @Test
    fun cameraPagesWithoutACameraShowTheirMessageAndReturnHome() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForTexts { "拍照取证" in it }
        click("拍照取证")
        signIn("13900000012")
        // CameraX starts from the app's manifest and finds no camera on Robolectric.
        for (card in listOf("拍照取证", "录像取证")) {
            waitForTexts { card in it && "现场采集，可信存证" in it }
            click(card)
            waitForTexts { "环境检测通过" in it && "开始取证" in it }
            click("开始取证")
            waitForTexts { "设备没有可用的前置或后置相机" in it }
            click("返回")
        }
        waitForTexts { "现场采集，可信存证" in it }
    }

    @Test
    fun verificationPageCoversItUntilReadyAndOffersRetryWhenItFails() {
        // The cover's spinner asks for frames without end; paused, the choreographer draws them as
        // the test's clock moves instead of moving the clock itself, so the looper can go idle.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForTexts { "验证" in it }
        click("验证")
        waitForTexts { "正在加载验证页…" in it }
        val webView = webView(controller.get().window.decorView)!!
        val client = shadowOf(webView).webViewClient
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(VERIFICATION_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedHttpError(webView, mainFrame, WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        waitForTexts { "验证网站暂时无法加载" in it && "重试" in it }
        click("重试")
        waitForTexts { "正在加载验证页…" in it && "重试" !in it }
        assertEquals(VERIFICATION_URL, shadowOf(webView).lastLoadedUrl)
        // The page turns READY once its script has run, the root page has content and a frame is
        // drawn (the frame's callback is caught here, as Robolectric's WebView never draws).
        var drawn: WebView.VisualStateCallback? = null
        val provider = ReflectionHelpers.getField<WebViewProvider>(webView, "mProvider")
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            if (method.name == "insertVisualStateCallback") {
                drawn = args[1] as WebView.VisualStateCallback
                null
            } else {
                method.invoke(provider, *(args ?: emptyArray()))
            }
        })
        client.onPageFinished(webView, VERIFICATION_URL)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        drawn!!.onComplete(0L)
        waitForTexts { "正在加载验证页…" !in it && "验证网站暂时无法加载" !in it }
    }

    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        return composeRoots(controller.get().window.decorView).flatMap { root ->
            root.measureAndLayoutForTest()
            root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        }
    }

    // Clicks the nearest clickable node that holds the text.
    private fun click(text: String) {
        var node: SemanticsNode? = nodes().last { text in it.texts() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        requireNotNull(node) { "nothing clickable holds $text" }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun setText(index: Int, text: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    // Signs in through the SMS page with the code that the stub server sent.
    private fun signIn(phone: String) {
        waitForTexts { "欢迎登录csj" in it && "我已阅读并同意" in it && "正在加载协议…" !in it }
        setText(0, phone)
        click("我已阅读并同意")
        click("获取验证码")
        waitForTexts { texts -> texts.any { it.startsWith("本次验证码有效期") } }
        setText(1, AuthServer.lastCode(phone)!!)
        click("登录")
    }

    // The texts on screen, once the main looper has run until they hold what is expected.
    private fun waitForTexts(expected: (List<String>) -> Boolean): List<String> =
        awaitOnMainLooper(Duration.ofMillis(50), 15, { "not shown; screen has ${nodes().flatMap { it.texts() }}" }) {
            nodes().flatMap { it.texts() }.takeIf(expected)
        }
}
