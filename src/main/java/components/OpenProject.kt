/*
 * Starts a project with the tool picked as its default, passing the project's full path to the
 * ApplicationManager.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

/** Starts the project's default tool with the project's folder. */
suspend fun openProject(applicationManager: ApplicationManager, project: ApplicationManagerModelProjectEntry) {
    // When no open item carries the default key, nothing starts.
    val item = project.openItems.find { it.key == project.defaultOpenItemKey } ?: return
    applicationManager.activateApplication(item.applicationType, item.channelId, null, project.project.fullPath)
}
