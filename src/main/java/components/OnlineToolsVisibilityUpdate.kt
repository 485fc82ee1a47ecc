package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.CoroutineScope

// Stores the current visibility of the online tools in the storage
internal class OnlineToolsVisibilityUpdate(
    private val storageManager: StorageManager,
    private val onlineToolsVisible: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        storageManager.update(SetDisplayOnlineToolsAction(onlineToolsVisible))
    }
}
