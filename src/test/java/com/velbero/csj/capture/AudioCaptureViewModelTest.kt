/*
 * Drives audio capture through its states, from Environment and Ready to Recording, Finalizing and
 * Review, with Rejected and EnvironmentChanged as the refusals, and checks what reaches the
 * repository and the disk. Three counters steer the stub microphone: allowed is how many tone
 * samples a test releases, heard is how many the recorder has read, and held keeps a read from
 * returning, with holding set while the recorder waits inside it. speak releases samples and waits
 * until heard catches up, so a record's duration follows from sample counts: at 16 000 samples a
 * second, 16 000 samples are 1 000 ms and 3 200 are 200 ms.
 */
package com.velbero.csj.capture

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.MockBindings
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.StandInAudioService
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.WavPcm
import com.velbero.csj.locateAt
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.online
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment

/**
 * AudioCaptureViewModel built as AudioCaptureScreen builds it, on the repository as MockBindings
 * builds it (Room, the Documents file store, the traced mock evidence service). WavRecorder records
 * from Robolectric's AudioRecord shadow, whose source here is a microphone that hears a 440 Hz tone
 * for as many samples as a test lets it, and silence (no data) otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class AudioCaptureViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val heard = AtomicInteger()
    private val allowed = AtomicInteger()
    private val held = AtomicBoolean()
    private val holding = AtomicBoolean()
    private lateinit var database: EvidenceDatabase
    private lateinit var repository: EvidenceRepository

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        online(context)
        StandInAudioService.install(context)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // The read returns at most what is released and not yet heard. With allowed 3
                    // 200 and heard 3 000, a request for 1 024 shorts gets 200, and once the two
                    // are equal the read is the silent case.
                    val count = minOf(sizeInShorts, allowed.get() - heard.get())
                    if (count <= 0) {
                        // A held microphone keeps the recorder inside this read.
                        while (held.get()) {
                            holding.set(true)
                            Thread.sleep(1)
                        }
                        holding.set(false)
                        // A silent read pauses 2 ms and returns 0, so the recorder keeps polling
                        // slowly instead of spinning.
                        Thread.sleep(2)
                        return 0
                    }
                    // Samples continue the tone from the running count heard, so consecutive reads
                    // join into one unbroken wave. The file can then be compared sample by sample
                    // with tone(0 until n).
                    repeat(count) { audioData[offsetInShorts + it] = tone(heard.get() + it) }
                    heard.addAndGet(count)
                    return count
                }
            }
        }
        // The database and repository as the app's Dagger module builds them.
        database = MockBindings.database(context)
        repository = MockBindings.repository(context, database, MockBindings.evidenceService(MockBindings.service(context), MockRequestLog(false)))
    }

    @After
    fun tearDown() {
        store.clear()
        database.close()
    }

    @Test
    fun recordingIsStoppedRegisteredTimestampedAndOpensReview() = runBlocking<Unit> {
        // The fix is placed before the session starts, so the recording can report
        // locationRecorded.
        locateAt(context, 31.2304, 121.4737)
        val session = session()
        session.enterForeground()
        val environment = await(session) { it is AudioState.Environment } as AudioState.Environment
        assertTrue(environment.checked.canCapture)
        session.openStandby()
        assertEquals(AudioState.Ready(simulated = false), session.state.value)
        session.start(dark = false, attemptLocation = true)
        assertTrue((await(session) { it is AudioState.Recording } as AudioState.Recording).locationRecorded)

        speak(session, 16_000)
        // The meter and clock follow the microphone once 100 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The peak the meter must show is the largest absolute sample among the 16 000 spoken, at
        // most the tone's amplitude of 8 000.
        val peak = (0 until 16_000).maxOf { abs(tone(it).toInt()) }
        // 16 000 samples at 16 kHz give elapsedMillis 1 000.
        await(session) { it == AudioState.Recording(false, true, elapsedMillis = 1_000L, peak = peak) }
        session.requestManualStop()
        // finishRecording ends the recording here only because a stop was requested first. After
        // continueRecording, the stop prompt test shows it leaves the recording running.
        session.finishRecording()

        val review = await(session) { it is AudioState.Review } as AudioState.Review
        val record = requireNotNull(repository.observeOne(ACCOUNT, review.evidenceId).first())
        assertEquals(EvidenceMediaType.AUDIO, record.mediaType)
        assertEquals(1_000L, record.durationMillis)
        assertTrue(record.timestampAt > 0L)
        assertEquals(31.2304, record.latitude!!, 1e-9)
        assertTrue(File(requireNotNull(record.tsaPath)).length() > 0L)
        // The audio file is the one stored under the record's jpegPath. WAV fields are
        // little-endian, so the buffer is read that way.
        val wav = ByteBuffer.wrap(File(requireNotNull(record.jpegPath)).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 16 000 mono 16-bit samples make 32 000 data bytes after the 44-byte header.
        assertEquals(44 + 32_000, wav.limit())
        assertEquals("RIFF", ascii(wav, 0))
        // The RIFF size counts the file minus its first 8 bytes: 36 header bytes plus 32 000.
        assertEquals(36 + 32_000, wav.getInt(4))
        assertEquals("WAVEfmt ", ascii(wav, 8) + ascii(wav, 12))
        // The fmt chunk: size 16, format 1 (PCM), one channel, 16 000 Hz, byte rate 16 000 × 2 =
        // 32 000, block align 2, and 16 bits per sample.
        assertEquals(listOf(16, 1, 1, 16_000, 32_000, 2, 16), listOf(wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28), wav.getShort(32).toInt(), wav.getShort(34).toInt()))
        assertEquals("data", ascii(wav, 36))
        assertEquals(32_000, wav.getInt(40))
        // Every stored sample equals the tone at its index, so nothing was dropped, repeated or
        // reordered between the microphone and the file.
        assertEquals((0 until 16_000).map(::tone), (0 until 16_000).map { wav.getShort(44 + it * 2) })
    }

    @Test
    fun aPendingRecordingRefusesANewOne() = runBlocking<Unit> {
        // An earlier recording is prepared, given a 3 200-byte body after its header, and
        // registered, so the account has one pending when the session starts.
        val earlier = repository.prepareAudio(ACCOUNT, 1_000L)
        earlier.file.writeBytes(WavPcm.header(3_200) + ByteArray(3_200))
        repository.registerAudio(ACCOUNT, earlier, 1_000L, null)
        val session = session()
        session.enterForeground()
        await(session) { it is AudioState.Environment }
        session.openStandby()
        session.start(dark = false, attemptLocation = false)
        assertEquals(
            AudioState.Rejected("已有待处理录音，请返回首页继续处理原录音"),
            await(session) { it !is AudioState.Preparing },
        )
        // The documents folder still holds only the earlier recording's folder, so the refused
        // start created nothing.
        assertEquals(listOf(earlier.file.parentFile), earlier.file.parentFile!!.parentFile!!.listFiles()!!.toList())
    }

    @Test
    fun lowFreeSpaceStopsTheRecordingAndKeepsWhatWasHeard() = runBlocking<Unit> {
        val session = recording()
        speak(session, 3_200)
        // A folder that is gone has no usable space: the only way to run the disk low here. It is
        // back, and the microphone let go, before the recording is published.
        held.set(true)
        // Waits until the recorder thread sits inside a held read, so the rename happens while
        // nothing is written.
        await(session) { holding.get() }
        val folder = recordingFolder()
        val away = File(folder.parentFile, "away")
        assertTrue(folder.renameTo(away))
        // A second of looper time lets the session's checks run while the folder is missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(
            AudioState.Finalizing("剩余存储空间不足 200 MB，正在结束录音…"),
            await(session) { it !is AudioState.Recording },
        )
        assertTrue(away.renameTo(folder))
        held.set(false)
        val review = await(session) { it is AudioState.Review } as AudioState.Review
        // Only the 3 200 samples heard before the stop are kept, which is 200 ms.
        assertEquals(200L, requireNotNull(repository.observeOne(ACCOUNT, review.evidenceId).first()).durationMillis)
    }

    @Test
    fun aCallDuringRecordingBlocksItAndDiscardsTheFile() = runBlocking<Unit> {
        val session = recording()
        speak(session, 3_200)
        val folder = recordingFolder()
        // An in-call audio mode is the environment change this test raises mid-recording.
        requireNotNull(context.getSystemService(AudioManager::class.java)).mode = AudioManager.MODE_IN_CALL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(
            AudioState.EnvironmentChanged("通话中无法可靠录制，请结束通话后再取证", cleanupFinished = true),
            await(session) { (it as? AudioState.EnvironmentChanged)?.cleanupFinished == true },
        )
        // The recording folder is deleted rather than kept.
        assertFalse(folder.exists())
        // The session takes the back press while the change message stands.
        assertTrue(session.interceptBack())
        session.acknowledgeEnvironmentChange()
        assertEquals(AudioState.Exit, session.state.value)
        // No pending audio remains, so the discarded recording was never left registered.
        assertNull(repository.observePendingAudio(ACCOUNT).first())
    }

    @Test
    fun stopPromptContinuesTheSameRecordingOrFinishesIt() = runBlocking<Unit> {
        val session = recording(dark = true)
        speak(session, 1_600)
        // Back opens the prompt, which lights the page and holds dark mode until it is answered.
        assertTrue(session.interceptBack())
        session.setDark(true)
        assertEquals(AudioState.Recording(dark = true, locationRecorded = false, confirmStop = true), session.state.value)
        session.continueRecording()
        // With the prompt answered by continueRecording, no stop is pending, and finishRecording
        // leaves the state as it was.
        session.finishRecording()
        assertEquals(AudioState.Recording(dark = true, locationRecorded = false), session.state.value)

        speak(session, 1_600)
        session.requestManualStop()
        session.finishRecording()
        val review = await(session) { it is AudioState.Review } as AudioState.Review
        val record = requireNotNull(repository.observeOne(ACCOUNT, review.evidenceId).first())
        // Two stretches of 1 600 samples make 3 200, so 200 ms and 6 400 data bytes in one file.
        // The answered prompt did not split the recording.
        assertEquals(200L, record.durationMillis)
        assertEquals(44L + 6_400L, File(requireNotNull(record.jpegPath)).length())
    }

    /** Built with the factory and grant read that AudioCaptureScreen gives it. */
    private fun session(): AudioCaptureViewModel = ViewModelProvider(
        store,
        viewModelFactory {
            // The view model is kept in store under the key audio:<account>, so every session()
            // call in one test returns the same instance until tearDown clears the store.
            initializer {
                AudioCaptureViewModel(
                    accountId = ACCOUNT,
                    repository = repository,
                    platformChecks = PlatformChecks(context),
                    audioGranted = { CapturePermissions.read(context).audioGranted },
                    allowSimulatedEnvironment = false,
                )
            }
        },
    ).get("audio:$ACCOUNT", AudioCaptureViewModel::class.java)

    /**
     * Brings a session to Recording without a location, the starting point for the tests of what
     * happens mid-recording.
     */
    private fun recording(dark: Boolean = false): AudioCaptureViewModel {
        val session = session()
        session.enterForeground()
        await(session) { it is AudioState.Environment }
        session.openStandby()
        session.start(dark, attemptLocation = false)
        await(session) { it is AudioState.Recording }
        return session
    }

    /** Lets the microphone hear that many more samples, and waits until the recorder has read them. */
    private fun speak(session: AudioCaptureViewModel, samples: Int) {
        allowed.addAndGet(samples)
        // Reads never return more than is released, so heard equal to allowed means the recorder
        // has taken exactly the released samples.
        await(session) { heard.get() == allowed.get() }
    }

    /**
     * Finds the one file under Documents whose name starts with CSJ_RECORD_ and returns its
     * folder. single fails if there are none or several.
     */
    private fun recordingFolder(): File =
        requireNotNull(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).walk().single { it.name.startsWith("CSJ_RECORD_") }.parentFile)

    /** Runs the main looper (without moving its clock) until the state matches. */
    private fun await(session: AudioCaptureViewModel, done: (AudioState) -> Boolean): AudioState =
        awaitOnMainLooper(seconds = 10, shown = { "state stayed ${session.state.value}" }) { session.state.value.takeIf(done) }

    /**
     * Reads four bytes from the given offset as an ASCII chunk tag.
     */
    private fun ascii(wav: ByteBuffer, at: Int) = String(ByteArray(4) { wav.get(at + it) }, Charsets.US_ASCII)

    private companion object {
        const val ACCOUNT = "5b0c7e1a-9d24-4f63-8a1e-3c6f2d9b7e41"

        // A 440 Hz sine at 16 000 samples a second with amplitude 8 000, truncated toward zero.
        // Index 0 gives 0, and index 9 gives 8 000·sin(2π·440·9/16 000) ≈ 7 999.
        fun tone(index: Int): Short = (8_000 * sin(2 * PI * 440 * index / 16_000)).toInt().toShort()
    }
}
