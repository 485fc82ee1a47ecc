/*
 * Downgrades a local entry's application through the manager, identified by its application type
 * and channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun downgradeApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    manager.downgradeApplication(entry.feedItem.applicationType, entry.channelId)
}
