/*
 * Passes WhatsNewReset to the storage manager's update call, so that it is applied to storage.
 */
package views

import com.jetbrains.toolbox.manager.StorageManager

internal class StorageUpdateTask(private val storageManager: StorageManager) {
    suspend fun run() {
        storageManager.update(WhatsNewReset)
    }
}
