/*
 * Four tabs in declaration order, with no fields or behaviour.
 */
package com.velbero.csj.home

enum class CsjNavigationTab {
    HOME,
    EVIDENCE,
    ACCOUNT,
    VERIFICATION,
}
