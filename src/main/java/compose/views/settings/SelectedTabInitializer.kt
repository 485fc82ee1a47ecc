/*
 * Creates a new Compose state holding the selected position, starting at POSITIONS.LEFT, on every
 * call.
 */
package compose.views.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import compose.components.POSITIONS

internal object SelectedTabInitializer : () -> MutableState<POSITIONS> {
    override fun invoke(): MutableState<POSITIONS> {
        return mutableStateOf(POSITIONS.LEFT)
    }
}
