/*
 * Asks the application manager to schedule a refresh of the applications list, marking it as a
 * user request.
 */
package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

internal class RefreshApplicationsAction(private val applicationManager: ApplicationManager) {
    suspend fun run() {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}
