/*
 * Renders EvidenceDetailScreen on a real activity and works it through its semantics tree the way
 * a user would. Each test first prepares its data with the repository or the mock directly, then
 * calls show and waits for the expected texts. Clicking a button idles the main looper, and
 * nodes() also reads the latest dialog that is showing, so confirmation dialogs can be answered.
 * The backs counter records each onBack call the screen makes. The mock is kept in a field so a
 * test can change its scenario after the repository has been built.
 */
package com.velbero.csj.evidence

import android.Manifest
import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.close
import com.velbero.csj.capture.device.StandInVideoCameraController
import com.velbero.csj.composeRoots
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.WavPcm
import com.velbero.csj.mock.IssuanceScenario
import com.velbero.csj.mock.MockEvidenceService
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.TracedEvidenceService
import com.velbero.csj.texts
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * J11 and J12 from EvidenceDetailScreen and the EvidenceActions it builds, over the repository as
 * MockBindings builds it (Room, the Documents file store, the traced mock evidence service). The
 * screen is driven through its semantics tree, dialogs included, under native graphics as the app
 * runs in MainActivityTest, so the photo preview is decoded by BitmapFactory itself.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EvidenceDetailScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var database: EvidenceDatabase
    private lateinit var mock: MockEvidenceService
    private lateinit var repository: EvidenceRepository
    /**
     * Created on the first call to show and reused after that, so a second show replaces the
     * content on the same activity.
     */
    private var screen: ActivityController<ComponentActivity>? = null
    private val activity get() = screen!!.get()
    /**
     * Counts the screen's onBack calls. The deletion tests use it to see that the screen has
     * closed itself.
     */
    private var backs = 0

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // A file-backed database with the migrations, built the way the app builds it, rather than
        // an in-memory one.
        database = Room.databaseBuilder(context, EvidenceDatabase::class.java, "csj-device.db")
            .addMigrations(EvidenceDatabase.MIGRATION_1_2, EvidenceDatabase.MIGRATION_2_3, EvidenceDatabase.MIGRATION_3_4)
            .build()
        useService(MockEvidenceService(context))
    }

    // The screen leaves first, so that nothing still collects from the database when it closes.
    @After
    fun tearDown() {
        // close takes the nullable controller.
        close(screen)
        database.close()
    }

    @Test
    fun photoIsSavedOrderedPaidIssuedAndItsCloudCertificateFetched() {
        val id = runBlocking { timestampedPhoto() }
        show(id)
        // The preview's content description is only present once the photo has been decoded and
        // shown.
        waitFor { has("本机原件可用") && hasDescription("证据照片") && has("保存证据（免费）") }

        click("保存证据（免费）")
        waitFor { has("已保存至本机") && !has("保存证据（免费）") }
        click("申请出证（Mock）")
        waitFor { has("材料已核验，请确认模拟报价") && has("模拟报价 ¥9.90") }
        click("确认模拟支付")
        waitFor { has("模拟证书已签发并保存") && has("Mock 出证 · 材料已核验 · 已支付 · 证书已签发 · 已模拟云端保存") }
        waitFor { hasDescription("Mock 测试证书") }

        // Showing the same id with remoteOnly set replaces the content on the same activity. The
        // screen then reports the original as missing but can still fetch the cloud certificate.
        show(id, remoteOnly = true)
        waitFor { has("照片证据详情") && has("原件丢失") }
        click("查看可用证书")
        waitFor { has("已取得 Mock 云端证书") && hasDescription("Mock 测试证书") }
    }

    @Test
    fun failedCertificateShowsItsMessageAndThePaidOrderIsIssuedOnRetry() {
        val id = runBlocking {
            timestampedPhoto().also {
                // Saving and ordering happen before the screen opens, so it starts at the payment
                // confirmation step.
                repository.save(ACCOUNT, it)
                repository.prepareOrder(ACCOUNT, it) {}
            }
        }
        // The scenario is set on the mock once the order exists. The test expects the first
        // issuance to fail and the retry to finish the same paid order.
        mock.issuanceScenario = IssuanceScenario.CERTIFICATE_ONCE
        show(id)
        waitFor { has("确认模拟支付") }
        click("确认模拟支付")
        waitFor { has("Mock 证书签发失败，请重试") && has("Mock 出证 · 材料已核验 · 已支付 · 签发失败 · 待云端保存") }
        click("继续原出证任务")
        waitFor { has("模拟证书已签发并保存") && !has("继续原出证任务") }
    }

    @Test
    fun legacyScreenIsConfirmedThenDeliveredWithItsCertificate() {
        val (id, businessId) = runBlocking {
            val capture = repository.beginScreenCapture(ACCOUNT, 1_000L)
            StandInVideoCameraController.record(capture.file)
            val fingerprint = repository.screenFingerprint(ACCOUNT, capture.file)
            val record = repository.registerScreen(ACCOUNT, capture, 1_000L, 65_000L, null, "聊天记录", fingerprint) { true }
            // An earlier version confirmed this application and kept its business id on the row.
            val businessId = requireNotNull(mock.findTimestamp(ACCOUNT, record.id)?.screen).businessId
            // The application is confirmed at the mock directly, and the business id is written
            // onto the row, so the screen meets a row that is already confirmed.
            mock.confirmScreen(ACCOUNT, record.id, businessId)
            database.evidenceDao().put(record.copy(screenBusinessId = businessId))
            record.id to businessId
        }
        show(id)
        waitFor { has("确认录屏证据") && has("认证编号 $businessId") && has("保存证据（免费）") && has("播放录屏") }
        // Starting playback turns the button into a pause button.
        click("播放录屏")
        waitFor { has("暂停录屏") }

        click("保存证据（免费）")
        waitFor { has("已保存至本机") && has("认证 已认证") && has("继续处理原件和证书") }
        click("继续处理原件和证书")
        waitFor { has("Mock 原件和证书已处理") && has("出证材料 材料已核验") && has("证书 证书已签发") }
        click("取得 Mock 云端证书")
        waitFor { has("已取得 Mock 云端证书") }
    }

    @Test
    fun pendingAudioIsAbandonedAfterConfirmation() {
        val capture = runBlocking { repository.prepareAudio(ACCOUNT, 1_000L) }
        capture.file.writeBytes(wav(32_000))
        val id = runBlocking { repository.registerAudio(ACCOUNT, capture, 1_000L, GeoPoint(1.0, 2.0)).id }
        show(id)
        waitFor { has("确认录音证据") && has("播放录音") && has("放弃本次录音") }

        // Abandoning asks for confirmation in a dialog first, which nodes() reaches through
        // ShadowDialog.
        click("放弃本次录音")
        waitFor { has("确认后将删除本次尚未保存的录音和关联文件。") }
        click("确认放弃")
        // A single onBack shows that the screen left after abandoning. The row and the capture
        // directory must both be gone.
        waitFor { backs == 1 }
        assertNull(runBlocking { repository.observeOne(ACCOUNT, id).first() })
        assertFalse(capture.file.parentFile!!.exists())
    }

    @Test
    fun savedAudioIsDeletedAfterConfirmation() {
        val capture = runBlocking { repository.prepareAudio(ACCOUNT, 1_000L) }
        capture.file.writeBytes(wav(32_000))
        val id = runBlocking {
            repository.registerAudio(ACCOUNT, capture, 1_000L, GeoPoint(1.0, 2.0)).id.also { repository.save(ACCOUNT, it) }
        }
        show(id)
        // The player's position and length label must appear before the delete button is used.
        waitFor { has("录音证据详情") && has("播放录音") && has("00:00 / 00:01") && has("删除本机录音") }

        click("删除本机录音")
        waitFor { has("确认后将删除这条录音及对应的时间戳文件。") }
        click("确认删除")
        waitFor { backs == 1 }
        assertNull(runBlocking { repository.observeOne(ACCOUNT, id).first() })
        assertFalse(capture.file.exists())
    }

    /**
     * Builds the repository as MockBindings joins it, but around the mock given here, so the test
     * keeps a handle on the mock for its scenario.
     */
    private fun useService(service: MockEvidenceService) {
        mock = service
        repository = EvidenceRepository(
            database.evidenceDao(),
            EvidenceFileStore(context),
            TracedEvidenceService(service, MockRequestLog(false)),
            File(context.filesDir, "certificates"),
        )
    }

    private suspend fun timestampedPhoto(): String {
        val capture = repository.preparePhotoDraft(ACCOUNT, 1_000L, GeoPoint(31.2, 121.5))
        // A 64 by 48 JPEG written with ImageIO from outside the app, which the screen then decodes
        // with BitmapFactory under native graphics.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", capture.jpeg)
        repository.persistPhotoDraft(ACCOUNT, capture)
        return requireNotNull(repository.resumePhoto(ACCOUNT, capture.id, false) { true }).id
    }

    private fun show(id: String, remoteOnly: Boolean = false) {
        // setup() drives the activity to resumed before the content is set.
        if (screen == null) screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { EvidenceDetailScreen(ACCOUNT, id, repository, remoteOnly) { backs += 1 } }
    }

    private fun wav(pcmBytes: Int) = WavPcm.header(pcmBytes.toLong()) + ByteArray(pcmBytes)

    private fun nodes(): List<SemanticsNode> {
        // A dialog counts only while it is showing, so one that has been dismissed cannot be
        // clicked.
        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        // Merged semantics put a button's text on the node that carries the click action.
        return windows.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun has(text: String) = nodes().any { text in it.texts() }

    private fun hasDescription(text: String) =
        nodes().any { text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun click(text: String) {
        // first throws NoSuchElementException if no clickable node holds the text, which fails the
        // test.
        nodes().first { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Runs the main looper's queued work and advances its clock by 50 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(condition: () -> Boolean) {
        // The block gives Unit once the condition holds and null otherwise. On failure, the
        // message lambda lists every text that is on screen.
        awaitOnMainLooper(Duration.ofMillis(50), 15, { "not shown; screen has ${nodes().flatMap { it.texts() }}" }) {
            Unit.takeIf { condition() }
        }
    }

    private companion object {
        const val ACCOUNT = "6f1c2d3e-4a5b-4c6d-8e7f-901a2b3c4d5e"
    }
}
