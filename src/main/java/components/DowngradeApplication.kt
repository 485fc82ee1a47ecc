package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun downgradeApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    val applicationType = entry.feedItem.applicationType
    val channelId = entry.channelId
    manager.downgradeApplication(applicationType, channelId)
}
