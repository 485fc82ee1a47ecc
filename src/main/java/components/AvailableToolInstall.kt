/*
 * Asks the application manager to install the given build of an application type.
 */
package components

import com.jetbrains.toolbox.ApplicationManager

internal suspend fun installAvailableTool(
    applicationManager: ApplicationManager,
    applicationType: String,
    build: String,
) {
    applicationManager.installApplication(applicationType, build)
}
