package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

/**
 * Sets the autostart flag inside one settings-manager update block and suspends until that call
 * returns.
 */
suspend fun updateAutostart(settingsManager: SettingsManager, autostart: Boolean) {
    settingsManager.updateSettings { settings -> settings.autostart = autostart }
}
