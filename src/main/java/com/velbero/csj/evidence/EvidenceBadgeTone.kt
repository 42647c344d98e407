/*
 * Fixed set of visual tones an evidence list badge can use.
 */
package com.velbero.csj.evidence

enum class EvidenceBadgeTone {
    PURPLE,
    TEAL,
    WARNING,
    MUTED,
}
