/*
 * Updates a local entry's application through the manager, identified by its application type and
 * channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun updateApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    manager.updateApplication(entry.feedItem.applicationType, entry.channelId)
}
