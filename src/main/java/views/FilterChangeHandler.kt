/*
 * Routes a text-field edit to one of two filter states: on the Tools main page tab the value
 * replaces toolFilter, on any other tab it replaces projectFilter.
 */
package views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.Tab
import compose.navigation.Navigator

internal class FilterChangeHandler(
    private val navigator: Navigator,
    private val toolFilter: MutableState<TextFieldValue>,
    private val projectFilter: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        if (navigator.mainPageTab == Tab.Tools) {
            toolFilter.value = value
            // Returning here leaves projectFilter untouched while on the Tools tab.
            return
        }
        projectFilter.value = value
    }
}
