/*
 * Skips the default update for a local entry's application, identified by its application type and
 * channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun skipDefaultUpdate(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    manager.skipDefaultUpdateItem(entry.feedItem.applicationType, entry.channelId)
}
