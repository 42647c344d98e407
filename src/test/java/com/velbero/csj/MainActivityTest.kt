package com.velbero.csj

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
 * auth server. This is also the README's start command: it prints the texts of the first screen
 * and saves a screenshot of it (target/start-screen.png).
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

    // The texts of the activity's Compose tree, once the main looper has run until they hold what
    // is expected.
    private fun waitForTexts(expected: (List<String>) -> Boolean): List<String> {
        fun roots(view: View): List<ViewRootForTest> = (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())
        val deadline = System.currentTimeMillis() + 15_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val texts = roots(controller.get().window.decorView).flatMap { root ->
                root.measureAndLayoutForTest()
                root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                    .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            }
            if (expected(texts)) return texts
            check(System.currentTimeMillis() < deadline) { "not shown; screen has $texts" }
            Thread.sleep(20L)
        }
    }
}
