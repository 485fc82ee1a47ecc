package views

import com.jetbrains.toolbox.manager.StorageManager

@Suppress("RemoveExplicitTypeArguments")
internal class StorageUpdateTask(private val storageManager: StorageManager) {
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun run() {
        storageManager.update(WhatsNewReset)
    }
}
