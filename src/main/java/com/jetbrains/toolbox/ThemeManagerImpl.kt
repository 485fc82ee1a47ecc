/*
 * Decides whether the UI renders dark by combining the user's stored theme setting with the
 * system's dark-mode flag, and publishes the result as Compose state. Settings changes and native
 * theme callbacks each update their own input, then re-run the same evaluation.
 */
package com.jetbrains.toolbox

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.ThemeCallback

/**
 * An implementation of [ThemeManager] interface
 */
class ThemeManagerImpl(settingsManager: SettingsManager) : ThemeManager {
    private var userSelectedTheme: Theme = settingsManager.settings.ui.theme
    /**
     * Held as Compose state so composables that read isDarkTheme() recompose when it flips.
     */
    private val isDarkThemeState = mutableStateOf(false)
    override fun isDarkTheme(): Boolean = isDarkThemeState.value

    private var systemIsDark = false

    init {
        // Runs before any callback, so systemIsDark is still false and Auto starts light.
        evaluateTheme()
        settingsManager.settingsChanged { (_, settings) ->
            userSelectedTheme = settings.ui.theme
            evaluateTheme()
        }
    }

    /**
     * Here is our implementation of [ThemeCallback] that will receive the current system theme
     */
    override val nativeThemeCallback = ThemeCallback { isDark ->
        systemIsDark = isDark
        evaluateTheme()
    }

    private fun setDarkTheme(isDarkTheme: Boolean) {
        isDarkThemeState.value = isDarkTheme
    }

    private fun evaluateTheme() {
        val isDark = when(userSelectedTheme) {
            Theme.Light -> false
            Theme.Dark -> true
            // Uses the last value reported through nativeThemeCallback.
            Theme.Auto -> systemIsDark
        }

        setDarkTheme(isDark)
    }
}
