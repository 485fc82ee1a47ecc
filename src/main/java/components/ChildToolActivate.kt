/*
 * Activates an installed tool through the application manager, passing the tool's application type
 * and channel id plus the feed item of the item to open.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem

internal suspend fun activateChildTool(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    openItem: ToolOpenItem,
) {
    applicationManager.activateApplication(tool.feedItem.applicationType, tool.channelId, openItem.feedItem)
}
