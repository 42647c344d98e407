/*
 * Row actions, each carrying the label text shown for it.
 */
package com.velbero.csj.evidence

enum class EvidenceRowAction(val label: String) {
    APPLY("申请出证"),

    CONTINUE("查看进度"),

    RETRY_ARCHIVE("重试")
}
