/*
 * Turns the update-all toggle into a background write: each call launches a coroutine on
 * Dispatchers.Default that applies UpdateAllAutomaticallySettingsUpdate with the new value.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class UpdateAllAutomaticallyHandler(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        GlobalScope.launch {
            settingsManager.updateSettings(UpdateAllAutomaticallySettingsUpdate(newValue))
        }
    }
}
