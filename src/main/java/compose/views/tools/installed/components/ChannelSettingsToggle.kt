/*
 * Saves an installed tool's auto-update choice when a checkbox changes, running the save in a
 * coroutine so invoke returns at once.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChannelSettingsToggle(private val applicationManager: ApplicationManager, private val tool: ApplicationManagerModelLocalEntryModel) : (Boolean) -> Unit {
	override fun invoke(checked: Boolean) {
		GlobalScope.launch {
			// Copies the tool's existing channel settings and replaces only autoUpdate, so other
			// fields are kept; a tool with no settings gets a new ChannelSettings holding just
			// autoUpdate.
			applicationManager.saveChannelSettings(
				tool.feedItem.applicationType,
				tool.channelId, tool.settings?.copy(autoUpdate = checked) ?: ChannelSettings(
					autoUpdate = checked
				)
			)
		}
	}
}
