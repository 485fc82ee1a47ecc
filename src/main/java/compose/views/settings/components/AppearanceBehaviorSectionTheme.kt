package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.Theme

/**
 * Saves the selected theme into the UI settings; being suspend, it must be called from a
 * coroutine.
 */
internal suspend fun updateThemeSetting(settingsManager: SettingsManager, selectedTheme: Theme) {
    settingsManager.updateSettings {
        it.ui.theme = selectedTheme
    }
}
