/*
 * Writes the manual-tools visibility flag through StorageManager.update. It does this by passing
 * in a nested action that, when run on a Storage, copies the shared MutableState value into
 * displayManuallyInstalledTools.
 */
package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope

// Stores the current visibility of the manually installed tools in the storage
internal class ManualToolsVisibilityUpdate(
    private val storageManager: StorageManager,
    private val manualToolsVisible: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        storageManager.update(ManualToolsVisibilityAction(manualToolsVisible))
    }

    class ManualToolsVisibilityAction(
        private val manualToolsVisible: MutableState<Boolean>
    ) : (Storage) -> Unit {
        override operator fun invoke(storage: Storage) {
            // The state's value is read when the action runs, not when it is built, so a toggle
            // made after construction is still stored.
            storage.displayManuallyInstalledTools = manualToolsVisible.value
        }
    }
}
