package com.jetbrains.toolbox

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.interop.ThemeCallback
import navigation.Screen

/**
 * An implementation of [ThemeManager] interface
 */
class ThemeManagerImpl(settingsManager: SettingsManager) : ThemeManager {
    private var userSelectedTheme: Theme = settingsManager.settings.ui.theme
    private val isDarkThemeState = mutableStateOf(false)
    override fun isDarkTheme(): Boolean = isDarkThemeState.value

    private var systemIsDark = false

    init {
        val counter = flowCounter
        evaluateTheme()
        settingsManager.settingsChanged { (_, settings) ->
            val current = flowCounter
            userSelectedTheme = settings.ui.theme
            evaluateTheme()
            if (Screen.getMarkers() != null) {
                flowCounter = current + 1
            }
        }
        if (counter == 0) {
            Screen.setMarkers(arrayOfNulls<String>(1))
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
            Theme.Auto -> systemIsDark
        }

        setDarkTheme(isDark)
    }

    companion object {
        // Counter read and advanced by the control-flow checks.
        @JvmStatic
        var flowCounter: Int = 36

        @JvmStatic
        fun flowCheck(): Int = if (flowCounter == 0) 107 else 0
    }
}
