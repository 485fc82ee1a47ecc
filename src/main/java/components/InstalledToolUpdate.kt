/*
 * Asks the application manager to update an installed tool, identified by its application type and
 * channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun updateInstalledTool(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.updateApplication(entry.feedItem.applicationType, entry.channelId)
}
