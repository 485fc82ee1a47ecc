/*
 * Acts as a plain String callback that stores each value it receives in the given Compose state.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkTextChangeHandler(
    private val textState: MutableState<String>,
) : ((String) -> Unit) {
    override fun invoke(newValue: String) {
        textState.value = newValue
    }
}
