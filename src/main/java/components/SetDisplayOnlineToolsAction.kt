/*
 * OnlineToolsVisibilityUpdate hands this action to StorageManager.update; when run, it copies the
 * online-tools state into displayOnlineTools.
 */
package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.Storage

class SetDisplayOnlineToolsAction(
    private val onlineToolsVisible: MutableState<Boolean>
) : (Storage) -> Unit {
    override operator fun invoke(storage: Storage) {
        storage.displayOnlineTools = onlineToolsVisible.value
    }
}
