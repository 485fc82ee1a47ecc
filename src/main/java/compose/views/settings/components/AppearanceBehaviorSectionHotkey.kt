/*
 * Writes the chosen hotkey into the UI settings through the settings manager's suspending update.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

internal suspend fun updateHotkeySetting(
	settingsManager: SettingsManager,
    selectedHotkey: String
) {
    settingsManager.updateSettings {
        it.ui.hotkey = selectedHotkey
    }
}
