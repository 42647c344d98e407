/*
 * Lists the results an IntegrityCheck can report: PASS, BLOCKED or UNKNOWN.
 */
package com.velbero.csj.capture.device

enum class IntegrityStatus {
    PASS,
    BLOCKED,
    UNKNOWN,
}
