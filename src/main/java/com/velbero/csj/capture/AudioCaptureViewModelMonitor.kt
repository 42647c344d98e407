/*
 * Polls a recording session once a second until its input ends, blocking the session on an
 * environment problem or stopping it when free space runs low.
 */
package com.velbero.csj.capture

import kotlinx.coroutines.delay

internal suspend fun AudioCaptureViewModel.monitor(session: AudioCaptureViewModel.Session) {
    while (!session.inputEnded) {
        delay(1_000L)
        // Rechecks inputEnded after each suspension, so a session that ended in the meantime is
        // neither blocked nor stopped.
        if (session.inputEnded) return
        val environmentIssue = environmentProblem(session)
        if (environmentIssue != null) {
            block(session, environmentIssue)
            return
        }
        if (session.inputEnded) return
        val lowSpace = !hasFreeSpace(session.capture)
        if (!session.inputEnded && lowSpace) {
            stop(session, "剩余存储空间不足 200 MB，正在结束录音…")
            return
        }
    }
}
