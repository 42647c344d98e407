/*
 * Works out a screen-recording vendor from a device's brand, manufacturer and SDK level, times a
 * notice that is shown once, and builds the recording help text. The result of
 * screenRecordingVendor is meant to be passed to screenRecordingHelp, which puts a vendor-specific
 * section, if there is one, before the general sections. The two notice helpers use the same
 * elapsed-millisecond clock: the close time is computed once and the remaining seconds are then
 * measured against it.
 */
package com.velbero.csj.screen

import java.util.Locale

internal fun screenRecordingVendor(
    brand: String?,
    manufacturer: String?,
    sdkInt: Int,
): ScreenRecordingVendor? {
    // A null brand becomes empty and matches none of the brand tests, so only the third branch can
    // still match, through manufacturer.
    val normalized = brand.orEmpty().lowercase(Locale.ROOT)
    // Branches are tried in order, so the first match wins. For example, brand "Redmi" lowercases
    // to "redmi" and returns XIAOMI without reaching the later checks.
    return when {
        // "MI" is matched case-sensitively against the raw brand.
        normalized.contains("xiaomi") ||
            normalized.contains("redmi") ||
            brand.orEmpty().contains("MI") ||
            normalized == "poco" -> ScreenRecordingVendor.XIAOMI

        // This is a substring test, so "OnePlus" lowercases to "oneplus" and matches.
        listOf("oppo", "oneplus", "realme").any(normalized::contains) ->
            ScreenRecordingVendor.OPPO

        // Only this branch reads manufacturer and sdkInt, so with sdkInt below 36 it never
        // matches.
        sdkInt >= 36 &&
            (brand.equals("vivo", ignoreCase = true) ||
                manufacturer.equals("vivo", ignoreCase = true)) -> ScreenRecordingVendor.VIVO

        else -> null
    }
}

internal fun screenVendorNoticeCloseAt(
    hasShownBefore: Boolean,
    nowElapsedMillis: Long,
): Long {
    // Returning 0 makes the countdown read zero at once. On a first showing at now 1,000 it
    // returns 16,000.
    return if (hasShownBefore) 0L else nowElapsedMillis + 15_000L
}

internal fun screenVendorNoticeRemainingSeconds(
    closeAtElapsedMillis: Long,
    nowElapsedMillis: Long,
): Int {
    // The clamp keeps the result from 0 to 15. For example, 14,001 ms left gives (14,001 + 999) /
    // 1,000 = 15, 1 ms gives 1, and a past close time gives 0.
    val remainingMillis = (closeAtElapsedMillis - nowElapsedMillis).coerceIn(0L, 15_000L)
    // Round up to whole seconds.
    return ((remainingMillis + 999L) / 1_000L).toInt()
}

/**
 * The list has five sections when vendor is non-null and four when it is null.
 */
internal fun screenRecordingHelp(vendor: ScreenRecordingVendor?): List<ScreenHelpSection> {
    return buildList {
        when (vendor) {
            ScreenRecordingVendor.XIAOMI -> add(
                ScreenHelpSection(
                    title = "小米系统：排查画面模糊",
                    steps = listOf(
                        "在系统设置中查看“安全”或“安全与隐私”，找到“电诈防护”；也可在设置搜索中查找“屏幕共享防护”。",
                        "如果存在“屏幕共享防护”开关，且它影响了你准备录制的测试页面，可自行关闭后重新试录。录制结束后可恢复原设置。",
                        "MIUI、澎湃 OS 不同版本的菜单可能不同。没有对应选项时先按下方通用步骤试录，不必寻找不存在的开关。",
                    ),
                ),
            )

            ScreenRecordingVendor.OPPO -> add(
                ScreenHelpSection(
                    title = "OPPO 系统系列：排查共享黑屏",
                    steps = listOf(
                        "进入系统设置的“隐私”页面，查找“屏幕共享保护”。ColorOS 15 等版本可能提供该选项，也可通过设置搜索查找。",
                        "如果该保护影响目标应用的测试画面，可自行关闭对应选项后重新试录；需要时在录制结束后恢复设置。",
                        "一加、realme 的系统名称和菜单位置可能不同，以本机显示为准。没有该设置时继续核对系统共享范围和实际录制结果。",
                    ),
                ),
            )

            ScreenRecordingVendor.VIVO -> add(
                ScreenHelpSection(
                    title = "vivo / iQOO：检查应用共享保护",
                    steps = listOf(
                        "在系统设置中打开“隐私”，查找“智能隐私保护”，再查看“屏幕共享保护”。OriginOS 6 等版本可能提供这些选项。",
                        "查看“隐私应用保护”是否覆盖本次要录制的应用；如需调整，可自行关闭对应保护后试录。其他保护项目按实际需要决定。",
                        "找不到上述菜单时可使用系统设置搜索。系统版本变化可能改变菜单位置，结束后可恢复你调整过的设置。",
                    ),
                ),
            )

            // Without a vendor, no section goes before the general ones.
            null -> Unit
        }
        // The four general sections are always added, in this fixed order.
        add(
            ScreenHelpSection(
                title = "开始前",
                steps = listOf(
                    "先收起不希望录入的通知和页面，准备一段无隐私内容的测试画面。",
                    "按戳时间提示完成取证环境检查和悬浮窗授权；需要录声音时，再打开麦克风开关并允许麦克风权限。",
                ),
            ),
        )
        add(
            ScreenHelpSection(
                title = "授权与切换应用",
                steps = listOf(
                    "在 Android 的屏幕共享提示中确认共享内容。跨应用取证时，核对所选范围能否覆盖目标应用。",
                    "等戳时间显示录制计时后完成微信验真，再通过“开始取证”打开微信。切换应用后可使用戳时间浮窗查看计时、返回或结束录制。",
                ),
            ),
        )
        add(
            ScreenHelpSection(
                title = "声音与画面",
                steps = listOf(
                    "戳时间的麦克风开关控制环境声音采集。它不会直接读取应用内部音轨；如需录到播放声，可用扬声器播放并先试听测试结果。",
                    "密码输入等受保护页面可能无法录入。调整共享保护也不保证这些页面可录制；若只有特定页面缺失，请先换到普通测试页面核对。",
                ),
            ),
        )
        add(
            ScreenHelpSection(
                title = "结束与核对",
                steps = listOf(
                    "录制期间保持屏幕开启，使用戳时间的结束按钮收尾。若系统提前停止共享，返回戳时间查看处理结果；再次录制需要重新授权。",
                    "先做一段短录，在本机预览中检查画面、声音和时长，再继续正式取证。检查本机文件不需要先付费出证或上传。",
                ),
            ),
        )
    }
}
