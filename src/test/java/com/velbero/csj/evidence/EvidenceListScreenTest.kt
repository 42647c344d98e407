/*
 * Renders EvidenceListScreen over a Room database that holds three saved local records, a photo, a
 * recording and a video. A fourth photo exists only at the mock, having gone from timestamp to
 * cloud save. The test never calls refreshCloud, so the counts of 4, 3 and 1 show that the screen
 * brings in the cloud record itself. The test then uses the counts, the cloud filter, search and
 * the photo filter, and opens a row through its semantics tree, checking the id passed to
 * onOpenDetail.
 */
package com.velbero.csj.evidence

import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.close
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRecord
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.TimestampRequest
import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.mock.MockEvidenceService
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.TracedEvidenceService
import com.velbero.csj.mock.sha256
import com.velbero.csj.texts
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * J10 from EvidenceListScreen, over the app's EvidenceRepository on a Room database and the traced
 * mock evidence service as MockBindings joins them: three local records in the database and one
 * photo that the mock issued and saved to its cloud, which the cloud refresh brings in. The screen
 * is driven through its semantics tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EvidenceListScreenTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A fresh in-memory database for each test instance, so no file is left behind between tests.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, EvidenceDatabase::class.java).build()
    private lateinit var screen: ActivityController<ComponentActivity>
    private val activity get() = screen.get()

    @After
    fun tearDown() {
        close(screen)
        database.close()
    }

    @Test
    fun listCountsSearchesFiltersAndOpensARecord() {
        runBlocking {
            // The display names are what the list shows and what search matches. The capture times
            // set the newest-first order.
            database.evidenceDao().put(local("photo-1", 4_000L, "门店现场.jpg", EvidenceMediaType.PHOTO))
            database.evidenceDao().put(local("audio-1", 3_000L, "通话录音.wav", EvidenceMediaType.AUDIO))
            database.evidenceDao().put(local("video-1", 2_000L, "装修过程.mp4", EvidenceMediaType.VIDEO))
        }
        // The traced service is built first, so the mock already holds the cloud photo when the
        // repository and screen are created.
        val service = TracedEvidenceService(MockEvidenceService(context), MockRequestLog(false))
        runBlocking {
            // Another install's photo, taken by the mock from timestamp to cloud save.
            val photo = File(context.cacheDir, "cloud.jpg").apply {
                outputStream().use { Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            val receipt = service.requestTimestamp(TimestampRequest(ACCOUNT, "photo-2", 1_000L, sha256(photo.readBytes()), photo.length(), null))
            service.upload(ACCOUNT, "photo-2", photo, File(context.cacheDir, "cloud.jpg.tsa").apply { writeBytes(receipt.token) }) {}
            val order = service.quote(ACCOUNT, "photo-2")
            service.pay(ACCOUNT, "photo-2", order.id)
            service.issueCertificate(ACCOUNT, "photo-2", order.id)
            service.saveToCloud(ACCOUNT, "photo-2", order.id)
        }
        val repository = EvidenceRepository(database.evidenceDao(), EvidenceFileStore(context), service, File(context.filesDir, "certificates"))
        // Collects every id that the screen hands to onOpenDetail.
        val opened = mutableListOf<String>()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent {
            EvidenceListScreen(ACCOUNT, repository, remoteOnly = false, onOpenDetail = { opened += it }, onBack = {})
        }

        waitFor { has("全部 4") && has("本地 3") && has("云端 1") }
        click("云端 1")
        // The cloud filter leaves only the remote photo, and the item counter reads one.
        waitFor { has(CLOUD_NAME) && !has("门店现场.jpg") && has("1条") }

        click("全部 4")
        // Searching for recordings under All leaves only the audio record.
        search("录音")
        waitFor { has("通话录音.wav") && !has("装修过程.mp4") && has("1条") }
        search("不存在的证据")
        waitFor { has("未找到相关证据，请调整关键词或筛选条件") && has("0条") }

        // Clearing the search and choosing the photo filter shows both the local and the remote
        // photo, but not the video.
        search("")
        click("拍照")
        waitFor { has("门店现场.jpg") && has(CLOUD_NAME) && !has("装修过程.mp4") && has("2条") }
        // The row is found by its display name and its click action, then invoked directly.
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && "门店现场.jpg" in it.texts() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertEquals(listOf("photo-1"), opened)
    }

    private fun local(id: String, capturedAt: Long, name: String, type: EvidenceMediaType) =
        EvidenceRecord(ACCOUNT, id, capturedAt, capturedAt + 100L, "h-$id", 2048L, null, null, saved = true, mediaType = type, screenDisplayName = name)

    private fun nodes(): List<SemanticsNode> {
        // The content view's first child is the Compose host, and its first child is the root that
        // gives access to the semantics. This reads the activity window only.
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun has(text: String) = nodes().any { text in it.texts() }

    private fun click(text: String) {
        // The first node that holds the text must have a click action, or the lookup of OnClick
        // throws.
        nodes().first { text in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun search(text: String) {
        // The only node with a SetText action is taken to be the search field, and its text is
        // replaced wholesale.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(condition: () -> Boolean) {
        // The condition is tried with a 50 ms step and a limit of 10. On failure, the message
        // lists every text on screen.
        awaitOnMainLooper(Duration.ofMillis(50), 10, { "not shown; screen has ${nodes().flatMap { it.texts() }}" }) {
            Unit.takeIf { condition() }
        }
    }

    private companion object {
        /**
         * A fixed account shared by the local rows and the mock's cloud photo.
         */
        const val ACCOUNT = "account-1"
        // The list's own name for a record with neither a display name nor a local file.
        const val CLOUD_NAME = "拍照取证_photo-2.jpg"
    }
}
