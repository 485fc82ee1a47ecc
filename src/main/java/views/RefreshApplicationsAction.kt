package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

@Suppress("RemoveExplicitTypeArguments")
internal class RefreshApplicationsAction(private val applicationManager: ApplicationManager) {
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun run() {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}
