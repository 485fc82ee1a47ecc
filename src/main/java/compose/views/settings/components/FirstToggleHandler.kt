package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class FirstToggleHandler(
    private val settingsManager: SettingsManager
) : (Boolean) -> Unit {
    override fun invoke(newValue: Boolean) {
        GlobalScope.launch {
            settingsManager.updateSettings(FirstToggleSettingsUpdate(newValue))
        }
    }
}
