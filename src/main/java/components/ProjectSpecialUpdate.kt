/*
 * A launch block that hands SetProjectSpecialAction, the change marking the project special, to
 * SettingsManager.updateSettings. The scope it receives is not used.
 */
package components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.CoroutineScope

class ProjectSpecialUpdate(
    private val settingsManager : SettingsManager, private val entry: ApplicationManagerModelProjectEntry
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        settingsManager.updateSettings(SetProjectSpecialAction(entry))
    }
}
