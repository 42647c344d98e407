/*
 * Photo preview failure kinds, each holding the user-facing message shown for it.
 */
package com.velbero.csj.evidence

internal enum class PhotoPreviewFailure(val message: String) {
    UNAVAILABLE("照片原件丢失或无法读取，请确认原件后重试"),

    UNREADABLE("照片原件无法读取，请稍后重试"),

    DECODE_FAILED("照片无法解码，文件可能已损坏，请重试"),

    INSUFFICIENT_MEMORY("内存不足，请关闭部分应用后重试")
}
