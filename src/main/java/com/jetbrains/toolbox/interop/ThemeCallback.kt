/*
 * A listener that the macOS and Windows observeTheme methods call with the current theme.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Callback

/**
 * Called with `true` when the system theme is dark.
 */
fun interface ThemeCallback : Callback {
    fun invoke(isDark: Boolean)
}
