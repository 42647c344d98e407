package com.velbero.csj

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
        controller.pause().stop().destroy()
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
        waitForTexts { "欢迎登录csj" in it && "我已阅读并同意" in it && "正在加载协议…" !in it }
        // Signs in through the SMS page with the code that the stub server sent.
        setText(0, "13900000011")
        click("我已阅读并同意")
        click("获取验证码")
        waitForTexts { texts -> texts.any { it.startsWith("本次验证码有效期") } }
        setText(1, AuthServer.lastCode("13900000011")!!)
        click("登录")
        waitForTexts { "已登录，请再次点击拍照取证" in it && "拍照取证" in it }
    }

    private fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
        return roots(controller.get().window.decorView).flatMap { root ->
            root.measureAndLayoutForTest()
            root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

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

    // The texts on screen, once the main looper has run until they hold what is expected.
    private fun waitForTexts(expected: (List<String>) -> Boolean): List<String> {
        val deadline = System.currentTimeMillis() + 15_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val texts = nodes().flatMap { it.texts() }
            if (expected(texts)) return texts
            check(System.currentTimeMillis() < deadline) { "not shown; screen has $texts" }
            Thread.sleep(20L)
        }
    }
}
