package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

/**
 * Writes the install-automatically flag into the nested update settings through one
 * settings-manager update, suspending while it runs.
 */
suspend fun updateInstallAutomatically(settingsManager: SettingsManager, newValue: Boolean) {
    settingsManager.updateSettings { settings -> settings.update.installAutomatically = newValue }
}
