/*
 * Answers whether the UI should draw dark, and holds the callback the native side reports through.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.ThemeCallback

interface ThemeManager {
    fun isDarkTheme(): Boolean

    /** Receives the system theme from the native side. */
    val nativeThemeCallback: ThemeCallback
}
