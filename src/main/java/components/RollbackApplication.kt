package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun rollbackApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    val applicationType = entry.feedItem.applicationType
    val channelId = entry.channelId
    manager.rollbackApplication(applicationType, channelId)
}
