/*
 * Adapts a selection state into a string callback that stores each picked value through
 * KitchenSinkDropdown.updateSelectedValue.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkDropdownSelectHandler(private val selectedValueState: MutableState<String>): (String) -> Unit {
    override fun invoke(value: String) {
        KitchenSinkDropdown.updateSelectedValue(selectedValueState, value)
    }
}
