package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkControls8Lambda111(private val selectedValueState: MutableState<String>): (String) -> Unit {
    override fun invoke(value: String) {
        KitchenSinkControls8.updateSelectedValue(selectedValueState, value)
    }
}
