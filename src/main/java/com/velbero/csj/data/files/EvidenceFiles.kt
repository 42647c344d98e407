package com.velbero.csj.data.files

import com.velbero.csj.data.CaptureFingerprint
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * The clock zone and the id source can be changed. newId is called once per allocation attempt, so
 * a supplier that repeats values makes prepareCapture retry and, after 32 collisions, fail.
 */
class EvidenceFiles(
    documents: File,
    private val newId: () -> UUID = UUID::randomUUID,
) {
    /**
     * Normalizing to an absolute path lets captureDirectory compare parent paths against these
     * fields with plain equality.
     */
    private val documents = documents.toPath().toAbsolutePath().normalize()
    private val appDirectory = this.documents.resolve("chuoshijian")
    private val evidenceDirectory = appDirectory.resolve("evidence")

    fun prepare(accountId: String, capturedAt: Long): LocalCapture {
        val capture = prepareCapture(accountId, capturedAt, MediaDirectory.PHOTO, "CSJ_IMG_", "jpg")
        return LocalCapture(capture.first, capture.second)
    }

    fun prepareVideo(accountId: String, capturedAt: Long): LocalVideoCapture {
        val capture = prepareCapture(
            accountId,
            capturedAt,
            MediaDirectory.VIDEO,
            "CSJ_VIDEO_",
            "mp4",
        )
        return LocalVideoCapture(capture.first, capture.second)
    }

    fun prepareAudio(accountId: String, capturedAt: Long): LocalAudioCapture {
        val capture = prepareCapture(
            accountId,
            capturedAt,
            MediaDirectory.AUDIO,
            "CSJ_RECORD_",
            "wav",
        )
        return LocalAudioCapture(capture.first, capture.second)
    }

    fun prepareScreen(accountId: String, capturedAt: Long): LocalScreenCapture {
        val capture = prepareCapture(
            accountId,
            capturedAt,
            MediaDirectory.SCREEN_RECORDING,
            "CSJ_SCREEN_",
            "mp4",
        )
        return LocalScreenCapture(capture.first, capture.second)
    }

    /**
     * Returns the capture id paired with the file to write. Only the UUID directory is created;
     * the media file inside it does not exist yet.
     */
    private fun prepareCapture(
        accountId: String,
        capturedAt: Long,
        media: MediaDirectory,
        prefix: String,
        extension: String,
    ): Pair<String, File> {
        val accountDirectory = accountDirectory(accountId)
        val mediaDirectory = accountDirectory.resolve(media.directoryName)
        // Files.createDirectory does not create missing parents, so each level is ensured in order
        // from the top down.
        ensureDirectory(documents)
        ensureDirectory(appDirectory)
        ensureDirectory(evidenceDirectory)
        ensureDirectory(accountDirectory)
        ensureDirectory(mediaDirectory)
        // An id is rejected if a directory of that name already exists in any other place where
        // captures can sit: directly in the evidence directory, in the account directory (both
        // older photo layouts) or in another media folder. This keeps ids unique across media
        // types.
        val mediaDirectories = buildList {
            add(evidenceDirectory)
            add(accountDirectory)
            addAll(MediaDirectory.entries.filterNot { it == media }.map { accountDirectory.resolve(it.directoryName) })
        }
        // The name uses the device's default zone. For example, capturedAt 0 in a UTC zone gives
        // CSJ_IMG_19700101000000.jpg, which matches photoName. Two captures in the same second get
        // the same file name but separate UUID directories.
        val capturedTime = Instant.ofEpochMilli(capturedAt).atZone(ZoneId.systemDefault())
        val fileName = "$prefix${captureTimeFormat.format(capturedTime)}.$extension"
        // The existence check only skips ids that are already known. createDirectory is the atomic
        // claim, and FileAlreadyExistsException means another caller took the same id first, so
        // the loop tries a new one.
        repeat(32) {
            val captureId = newId().toString()
            if (mediaDirectories.any { Files.exists(it.resolve(captureId), NOFOLLOW_LINKS) }) return@repeat
            val target = mediaDirectory.resolve(captureId)
            try {
                Files.createDirectory(target)
                return captureId to target.resolve(fileName).toFile()
            } catch (_: FileAlreadyExistsException) {
            }
        }
        throw IOException("无法分配新的证据目录：$mediaDirectory")
    }

    fun digest(accountId: String, file: File): String = digest(validatedJpeg(accountId, file))

    fun videoDigest(accountId: String, file: File): String = digest(validatedVideo(accountId, file))

    fun audioDigest(accountId: String, file: File): String = digest(validatedAudio(accountId, file))

    fun screenDigest(accountId: String, file: File): String = digest(validatedScreen(accountId, file))

    /**
     * Reads the file in 8 KiB chunks without following symlinks and returns 64 lowercase hex
     * characters. The 0xff mask turns a signed byte such as -1 into "ff" instead of a negative
     * number.
     */
    private fun digest(original: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(original.toPath(), NOFOLLOW_LINKS).use { stream ->
            val buffer = ByteArray(DIGEST_BUFFER_SIZE)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * The path layout is checked before the file type, so a bad path gives the path error even if
     * the file is missing. requireRegularFile rejects symlinks and directories.
     */
    fun validatedJpeg(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.PHOTO)
        return requireRegularFile(file.toPath()).toFile()
    }

    fun validatedVideo(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.VIDEO)
        return requireRegularFile(file.toPath()).toFile()
    }

    fun validatedAudio(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.AUDIO)
        return requireRegularFile(file.toPath()).toFile()
    }

    fun validatedScreen(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.SCREEN_RECORDING)
        return requireRegularFile(file.toPath()).toFile()
    }

    /**
     * Returns null when no name is given, the name is unchanged, or the name fails isScreenName.
     * The target always stays in the same UUID directory, because captureDirectory has already
     * validated the original.
     */
    fun screenRenameTarget(accountId: String, original: File, name: String?): File? {
        val directory = captureDirectory(accountId, original, MediaDirectory.SCREEN_RECORDING)
        if (name == null || name == original.name || !isScreenName(name)) return null
        return directory.resolve(name).toFile()
    }

    /**
     * The target is recomputed and compared under the lock, so a caller cannot pass a file outside
     * the capture directory.
     */
    fun renameScreen(accountId: String, original: File, target: File): File {
        synchronized(timestampWriteLock) {
            if (screenRenameTarget(accountId, original, target.name) != target) {
                throw IllegalArgumentException("录屏改名路径无效")
            }
            val originalPath = original.toPath()
            val targetPath = target.toPath()
            return when {
                // If the original is gone, the rename is treated as already done, and the target
                // must exist as a regular file.
                Files.notExists(originalPath, NOFOLLOW_LINKS) ->
                    requireRegularFile(targetPath).toFile()
                // A ".tsa" token is named after the media file. Once either side has one, renaming
                // would separate the token from its file, so the original is returned unchanged.
                Files.exists(timestampPath(requireRegularFile(originalPath)), NOFOLLOW_LINKS) ||
                    Files.exists(timestampPath(targetPath), NOFOLLOW_LINKS) -> original
                else -> try {
                    // Files.move without REPLACE_EXISTING fails if the target exists. In that
                    // case, or on any other IO failure, the original is returned after checking it
                    // is still a regular file.
                    Files.move(originalPath, targetPath).toFile()
                } catch (_: IOException) {
                    requireRegularFile(originalPath).toFile()
                }
            }
        }
    }

    /**
     * The channel is opened with NOFOLLOW_LINKS. Its size is passed to WavPcm together with a
     * stream over the same channel.
     */
    fun audioDurationMillis(accountId: String, file: File): Long {
        FileChannel.open(
            validatedAudio(accountId, file).toPath(),
            StandardOpenOption.READ,
            NOFOLLOW_LINKS,
        ).use { channel ->
            return WavPcm.readDurationMillis(Channels.newInputStream(channel), channel.size())
        }
    }

    /**
     * The token path is the photo's full name plus ".tsa", for example
     * CSJ_IMG_19700101000000.jpg.tsa. It must already exist as a regular file.
     */
    fun validatedTimestamp(accountId: String, jpeg: File): File {
        captureDirectory(accountId, jpeg, MediaDirectory.PHOTO)
        return requireRegularFile(timestampPath(jpeg.toPath())).toFile()
    }

    fun validatedVideoTimestamp(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.VIDEO)
        return requireRegularFile(timestampPath(file.toPath())).toFile()
    }

    fun validatedAudioTimestamp(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.AUDIO)
        return requireRegularFile(timestampPath(file.toPath())).toFile()
    }

    fun validatedScreenTimestamp(accountId: String, file: File): File {
        captureDirectory(accountId, file, MediaDirectory.SCREEN_RECORDING)
        return requireRegularFile(timestampPath(file.toPath())).toFile()
    }

    /**
     * The lock makes the "exists, else stage and move" sequence in writeTimestamp atomic with
     * respect to renames and deletions in this process.
     */
    fun writeTimestamp(accountId: String, jpeg: File, bytes: ByteArray): File = synchronized(timestampWriteLock) {
        writeTimestamp(validatedJpeg(accountId, jpeg).toPath(), bytes)
    }

    fun writeVideoTimestamp(accountId: String, file: File, bytes: ByteArray): File = synchronized(timestampWriteLock) {
        writeTimestamp(validatedVideo(accountId, file).toPath(), bytes)
    }

    fun writeAudioTimestamp(accountId: String, file: File, bytes: ByteArray): File = synchronized(timestampWriteLock) {
        writeTimestamp(validatedAudio(accountId, file).toPath(), bytes)
    }

    fun writeScreenTimestamp(accountId: String, file: File, bytes: ByteArray): File = synchronized(timestampWriteLock) {
        writeTimestamp(validatedScreen(accountId, file).toPath(), bytes)
    }

    /**
     * A token is written once. An empty token is refused. An existing token is accepted only if it
     * is byte-for-byte equal, otherwise an IOException is thrown.
     */
    private fun writeTimestamp(original: Path, bytes: ByteArray): File {
        val target = timestampPath(original)
        if (bytes.isEmpty()) throw IOException("时间戳凭证为空：$target")
        if (Files.exists(target, NOFOLLOW_LINKS)) return existingTimestamp(target, bytes)
        // Staging in the same directory keeps the move on one filesystem. The leading dot keeps
        // the temporary name from passing isScreenName.
        val staging = Files.createTempFile(original.parent, ".tsa-", ".tmp")
        return try {
            FileChannel.open(
                staging,
                StandardOpenOption.WRITE,
                NOFOLLOW_LINKS,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) channel.write(buffer)
                // force(true) flushes the data and metadata to storage before the token becomes
                // visible under its final name.
                channel.force(true)
            }
            try {
                // A move without replace never overwrites. If a token appears first, the
                // comparison in existingTimestamp decides the result.
                Files.move(staging, target).toFile()
            } catch (_: FileAlreadyExistsException) {
                existingTimestamp(target, bytes)
            }
        } finally {
            // After a successful move this finds nothing to delete. After a failure it removes the
            // partly written staging file.
            Files.deleteIfExists(staging)
        }
    }

    fun deleteEmptyCapture(accountId: String, capture: LocalCapture) {
        deleteEmptyCapture(accountId, capture.id, capture.jpeg, MediaDirectory.PHOTO)
    }

    fun deleteEmptyVideoCapture(accountId: String, capture: LocalVideoCapture) {
        deleteEmptyCapture(accountId, capture.id, capture.file, MediaDirectory.VIDEO)
    }

    /**
     * Files.delete throws DirectoryNotEmptyException on a non-empty directory, and that exception
     * is swallowed. So only a capture directory left empty is removed, and only when its name
     * equals the id.
     */
    private fun deleteEmptyCapture(accountId: String, id: String, file: File, media: MediaDirectory) {
        try {
            val directory = captureDirectory(accountId, file, media)
            if (directory.fileName.toString() == id) Files.delete(directory)
        } catch (_: IOException) {
        } catch (_: SecurityException) {
        }
    }

    /**
     * Audio that already has a timestamp token cannot be discarded. Otherwise the ".part" file and
     * the audio file are removed, and then the directory if it is empty.
     */
    fun discardAudioCapture(accountId: String, capture: LocalAudioCapture) {
        synchronized(timestampWriteLock) {
            val audio = capture.file.toPath()
            val directory = existingCaptureDirectory(
                accountId,
                capture.id,
                capture.file,
                MediaDirectory.AUDIO,
            ) ?: return
            if (Files.exists(timestampPath(audio), NOFOLLOW_LINKS)) {
                throw IllegalStateException("已取得凭证的录音不能直接丢弃")
            }
            deleteCaptureMaterials(
                directory,
                legacyStagingPath(audio),
                audio,
            )
        }
    }

    /**
     * Only the ".part" staging file is deleted. A finished recording keeps the directory
     * non-empty, so the recording survives.
     */
    fun discardIncompleteScreen(accountId: String, capture: LocalScreenCapture) {
        synchronized(timestampWriteLock) {
            val directory = existingCaptureDirectory(
                accountId,
                capture.id,
                capture.file,
                MediaDirectory.SCREEN_RECORDING,
            ) ?: return
            val screen = capture.file.toPath()
            deleteCaptureMaterials(
                directory,
                legacyStagingPath(screen),
            )
        }
    }

    fun deleteVideoDraft(accountId: String, id: String, file: File) {
        deleteTimedDraft(accountId, id, file, MediaDirectory.VIDEO)
    }

    fun deleteAudioDraft(accountId: String, id: String, file: File) {
        deleteTimedDraft(accountId, id, file, MediaDirectory.AUDIO)
    }

    /**
     * When the original is gone and renameTarget is a valid rename of it, the draft is looked for
     * under the renamed name.
     */
    fun deleteScreenDraft(
        accountId: String,
        id: String,
        file: File,
        renameTarget: File?,
        fingerprint: CaptureFingerprint,
    ) {
        synchronized(timestampWriteLock) {
            val directory = existingCaptureDirectory(
                accountId,
                id,
                file,
                MediaDirectory.SCREEN_RECORDING,
            ) ?: return
            val expectedPath = if (
                renameTarget != null &&
                Files.notExists(file.toPath(), NOFOLLOW_LINKS) &&
                screenRenameTarget(accountId, file, renameTarget.name) == renameTarget
            ) renameTarget else file
            val original = expectedPath.toPath()
            when {
                // With no media file left, only the directory is removed, and only if it is empty.
                Files.notExists(original, NOFOLLOW_LINKS) -> deleteCaptureMaterials(directory)
                // Material is deleted only when the fingerprint accepts the file's current
                // modification time, length and SHA-256. Any other state, such as a non-regular
                // file, leaves everything in place.
                Files.isRegularFile(original, NOFOLLOW_LINKS) &&
                    fingerprint.canRetry(
                        expectedPath.lastModified(),
                        expectedPath.length(),
                        digest(expectedPath),
                    ) -> {
                    val timestamp = timestampPath(original)
                    if (Files.isRegularFile(timestamp, NOFOLLOW_LINKS)) {
                        deleteCaptureMaterials(directory, timestamp, original)
                    } else {
                        deleteCaptureMaterials(directory, original)
                    }
                }
                else -> return
            }
        }
    }

    /**
     * Deletes the token, then the media file, then the directory. Unlike the screen path, no
     * fingerprint is checked.
     */
    private fun deleteTimedDraft(accountId: String, id: String, file: File, media: MediaDirectory) {
        synchronized(timestampWriteLock) {
            val directory = existingCaptureDirectory(accountId, id, file, media) ?: return
            val original = file.toPath()
            deleteCaptureMaterials(directory, timestampPath(original), original)
        }
    }

    /**
     * A mismatched id throws IllegalArgumentException. NoSuchFileException from a missing
     * directory level becomes null, so callers treat an already-removed capture as done.
     */
    private fun existingCaptureDirectory(
        accountId: String,
        id: String,
        file: File,
        media: MediaDirectory,
    ): Path? {
        val directory = file.parentFile
        require(directory?.name == id) { "原件目录与证据编号不匹配" }
        return try {
            captureDirectory(accountId, file, media)
        } catch (_: NoSuchFileException) {
            null
        }
    }

    /**
     * Each listed path must be a regular file, so a symlink or directory aborts with an
     * IOException. Missing paths are skipped, and the directory stays if anything else remains in
     * it.
     */
    private fun deleteCaptureMaterials(directory: Path, vararg materialPaths: Path) {
        materialPaths.forEach { materialPath ->
            try {
                Files.delete(requireRegularFile(materialPath))
            } catch (_: NoSuchFileException) {
            }
        }
        try {
            Files.deleteIfExists(directory)
        } catch (_: DirectoryNotEmptyException) {
        }
    }

    /**
     * Photos may sit in three layouts: directly under the evidence directory, under the account
     * directory, or under picture. The other media types are accepted only under their own media
     * folder. The parent directory must always be a canonical UUID.
     */
    private fun captureDirectory(accountId: String, file: File, media: MediaDirectory): Path {
        val parent = file.toPath().parent
            ?: throw IOException("无效的证据原件路径：$file")
        val name = file.name
        val accountDirectory = accountDirectory(accountId)
        val mediaDirectory = accountDirectory.resolve(media.directoryName)
        val grandparent = parent.parent
        val validFile = when (media) {
            MediaDirectory.PHOTO ->
                (name == LEGACY_JPEG || photoName.matches(name)) &&
                    grandparent in listOf(evidenceDirectory, accountDirectory, mediaDirectory)
            MediaDirectory.VIDEO ->
                videoName.matches(name) && grandparent == mediaDirectory
            MediaDirectory.AUDIO ->
                audioName.matches(name) && grandparent == mediaDirectory
            MediaDirectory.SCREEN_RECORDING ->
                isScreenName(name) && grandparent == mediaDirectory
        }
        if (!validFile || !isUuid(parent.fileName.toString())) {
            throw IOException("无效的证据原件路径：$file")
        }
        requireDirectory(documents)
        requireDirectory(appDirectory)
        requireDirectory(evidenceDirectory)
        // Directory levels that the chosen layout does not pass through are not checked. A missing
        // level surfaces as NoSuchFileException from readAttributes.
        if (grandparent != evidenceDirectory) requireDirectory(accountDirectory)
        if (grandparent == mediaDirectory) requireDirectory(mediaDirectory)
        requireDirectory(parent)
        return parent
    }

    /**
     * Requiring a canonical UUID keeps separators and ".." out of the path segment, giving
     * CSJ_<uuid>.
     */
    private fun accountDirectory(accountId: String): Path {
        require(isUuid(accountId)) { "无效的账号标识" }
        return evidenceDirectory.resolve("CSJ_$accountId")
    }

    private fun timestampPath(original: Path): Path = original.resolveSibling("${original.fileName}.tsa")

    private fun legacyStagingPath(file: Path): Path = file.resolveSibling("${file.fileName}.part")

    /**
     * For example, "a.mp4" is the shortest accepted name at 5 characters, while ".x.mp4" and
     * "a/b.mp4" are rejected. Upper-case ".MP4" is accepted.
     */
    private fun isScreenName(name: String): Boolean =
        name.length in 5..240 && !name.startsWith('.') && name.endsWith(".mp4", ignoreCase = true) &&
            name.none { it.isISOControl() || it in "/\\:<>|\"?*" }

    /**
     * The round trip accepts only the lower-case 36-character form. UUID.fromString also parses
     * upper-case text and shortened forms such as "1-1-1-1-1", but their string form differs, so
     * they are rejected.
     */
    private fun isUuid(id: String): Boolean = runCatching {
        UUID.fromString(id).toString() == id
    }.getOrDefault(false)

    /**
     * An existing entry is accepted only if it is a real directory, not a file or a symlink to a
     * directory.
     */
    private fun ensureDirectory(directory: Path) {
        try {
            Files.createDirectory(directory)
        } catch (_: FileAlreadyExistsException) {
            requireDirectory(directory)
        }
    }

    private fun requireDirectory(path: Path) {
        if (!Files.readAttributes(path, BasicFileAttributes::class.java, NOFOLLOW_LINKS).isDirectory) {
            throw IOException("目录路径被占用：$path")
        }
    }

    private fun requireRegularFile(path: Path): Path {
        if (!Files.readAttributes(path, BasicFileAttributes::class.java, NOFOLLOW_LINKS).isRegularFile) {
            throw IOException("证据路径不是普通文件：$path")
        }
        return path
    }

    /**
     * Compares the stored token with the new bytes one at a time and requires end-of-file
     * afterwards. A longer existing file therefore counts as different.
     */
    private fun existingTimestamp(target: Path, bytes: ByteArray): File {
        val file = requireRegularFile(target)
        val existing = BufferedInputStream(Files.newInputStream(file, NOFOLLOW_LINKS))
        val identical = existing.use { stream ->
            bytes.all { byte -> stream.read() == byte.toInt().and(0xff) } && stream.read() == -1
        }
        if (!identical) throw IOException("已有不同的时间戳凭证：$target")
        return file.toFile()
    }

    /**
     * The directoryName values are path segments on disk. Changing one would make existing
     * captures fail validation.
     */
    private enum class MediaDirectory(val directoryName: String) {
        PHOTO("picture"),
        VIDEO("video"),
        AUDIO("radio"),
        SCREEN_RECORDING("screen"),
    }

    companion object {
        /**
         * Accepted by photo validation only. prepare never creates this name.
         */
        @Deprecated("Legacy photo file name.")
        const val LEGACY_JPEG = "photo.jpg"
        /**
         * The 14 digits match the yyyyMMddHHmmss output of captureTimeFormat, and Regex.matches
         * requires the whole name to match.
         */
        private val photoName = Regex("CSJ_IMG_[0-9]{14}\\.jpg")
        private val videoName = Regex("CSJ_VIDEO_[0-9]{14}\\.mp4")
        private val audioName = Regex("CSJ_RECORD_[0-9]{14}\\.wav")
        private val captureTimeFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT)
        /**
         * Held in the companion object, so every EvidenceFiles instance in the process serializes
         * through the same lock.
         */
        private val timestampWriteLock = Any()
        private const val DIGEST_BUFFER_SIZE = 8 * 1024
    }
}
