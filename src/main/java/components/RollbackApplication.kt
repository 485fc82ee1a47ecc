/*
 * Rolls back a local entry's application through the manager, identified by its application type
 * and channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun rollbackApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    manager.rollbackApplication(entry.feedItem.applicationType, entry.channelId)
}
