/*
 * A storage action that, when run on a Storage, copies the current available-tools visibility
 * state into displayAvailableTools.
 */
package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.Storage

internal class SetDisplayAvailableToolsAction(
    private val availableToolsVisible: MutableState<Boolean>
) : (Storage) -> Unit {
    override operator fun invoke(storage: Storage) {
        storage.displayAvailableTools = availableToolsVisible.value
    }
}
