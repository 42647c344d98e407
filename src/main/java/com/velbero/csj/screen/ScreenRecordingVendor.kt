/*
 * Gives each of three phone vendor groups a Chinese heading and a hint to check its screen-sharing
 * protection when a trial recording comes out blurred, black or hidden.
 */
package com.velbero.csj.screen

enum class ScreenRecordingVendor(
    val title: String,
    val summary: String,
) {
    XIAOMI(
        title = "小米 / Redmi / POCO 录屏提示",
        summary = "部分 MIUI 和澎湃 OS 设备会对共享画面做隐私处理。若试录出现模糊，请先检查屏幕共享防护设置。",
    ),
    OPPO(
        title = "OPPO / 一加 / realme 录屏提示",
        summary = "使用 ColorOS 等系统时，屏幕共享保护可能隐藏应用画面。若试录出现黑屏，请查看本机的隐私设置。",
    ),
    VIVO(
        title = "vivo / iQOO 录屏提示",
        summary = "部分 OriginOS 设备会在共享屏幕时隐藏受保护应用。录制前请检查屏幕共享保护中的应用保护选项。",
    ),
}
