/*
 * Passes a new location string to settingsManager.updateSettings as a LocationSettingsUpdate, from
 * a background coroutine.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class LocationHandler(
    private val settingsManager: SettingsManager
) : (String) -> Unit {
    override fun invoke(newLocation: String) {
        // invoke returns at once, and nothing waits for or cancels this update.
        GlobalScope.launch {
            settingsManager.updateSettings(LocationSettingsUpdate(newLocation))
        }
    }
}
