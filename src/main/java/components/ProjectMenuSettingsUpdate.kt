package components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.OpenItem

/**
 * Updates the settings for the given project entry, as chosen from the project menu.
 */
internal class ProjectMenuSettingsUpdate(
    private val settingsManager: SettingsManager,
    private val openItem: OpenItem,
    private val entry: ApplicationManagerModelProjectEntry
) {
    suspend fun run() {
        settingsManager.updateSettings(SetDefaultOpenItemAction(openItem, entry))
    }
}
