/*
 * Applies a new heap size string by submitting a copy of the tool's settings in which only the
 * IntelliJ xmx value is replaced.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ConfigurationSectionOnXmxChange(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val intellijSettings: IntelliJModel,
) : Function1<String, Unit> {
    override fun invoke(xmx: String) {
        // Launched on GlobalScope, so invoke returns before the settings are applied and the
        // caller gets no result or error.
        GlobalScope.launch {
            // The IntelliJ fields other than xmx come from the constructor's intellijSettings, not
            // from tool.settingsModel.
            applicationManager.applySettingsModel(
                applicationType = tool.feedItem.applicationType,
                channelId = tool.channelId,
                settingsModel = tool.settingsModel.copy(
                    intellij = intellijSettings.copy(xmx = xmx)
                )
            )
        }
    }
}
