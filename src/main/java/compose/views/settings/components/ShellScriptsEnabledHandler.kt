/*
 * Turns a shell scripts toggle into a background settings write: each call launches a coroutine
 * that applies ShellScriptsEnabledSettingsUpdate with the new flag.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ShellScriptsEnabledHandler(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // With no context given, the launch runs on Dispatchers.Default, not on the save
        // dispatcher.
        GlobalScope.launch {
            settingsManager.updateSettings(ShellScriptsEnabledSettingsUpdate(enabled))
        }
    }
}
