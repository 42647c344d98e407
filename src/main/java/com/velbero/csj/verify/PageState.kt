/*
 * Loading, ready and failed stages that the verification surface can show.
 */
package com.velbero.csj.verify

/** The visible lifecycle of the verification surface. */
enum class PageState {
    LOADING,
    READY,
    FAILED,
}
