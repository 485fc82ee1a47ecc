/*
 * Opens the entry it was built with, through openProject. The projects list runs it as a row's
 * onEnter action.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

internal class OpenProjectOnEnter(
    private val applicationManager: ApplicationManager,
    private val project: ApplicationManagerModelProjectEntry
) {

    suspend fun run() {
        openProject(applicationManager, project)
    }

}
