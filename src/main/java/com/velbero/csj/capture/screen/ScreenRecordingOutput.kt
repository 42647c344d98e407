/*
 * Finishes a recorded file before it is used, and clears its directory when a capture is
 * discarded. completeScreenRecordingOutput reports each step through onStage, so a caller can
 * classify a failure by stage. It rejects an empty file, runs the caller's check, then forces the
 * file to storage before returning the check's result.
 */
package com.velbero.csj.capture.screen

import com.velbero.csj.data.files.LocalScreenCapture
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption

internal fun <T> completeScreenRecordingOutput(
    original: File,
    onStage: (ScreenRecordingStage) -> Unit = {},
    validate: (File) -> T
): T {
    onStage(ScreenRecordingStage.OPEN_OUTPUT)
    return FileChannel.open(
        original.toPath(),
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS
    ).use { output ->
        onStage(ScreenRecordingStage.VALIDATE_OUTPUT)
        if (output.size() == 0L) throw IOException("录屏文件为空。")
        val result = validate(original)
        onStage(ScreenRecordingStage.SYNC_OUTPUT)
        output.force(true)
        result
    }
}

internal fun removeEmptyScreenCaptureDirectory(capture: LocalScreenCapture) {
    val directory = capture.file.parentFile ?: return
    // A directory is removed only when it is named after the capture id and sits inside a
    // directory named screen.
    if (directory.name != capture.id || directory.parentFile?.name != "screen") return
    try {
        val path = directory.toPath()
        // deleteIfExists fails on a non-empty directory, so a directory that still holds files
        // stays.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) Files.deleteIfExists(path)
    } catch (e: IOException) {
        // Best-effort cleanup; a non-empty or inaccessible directory is left in place.
    } catch (e: SecurityException) {
    }
}
