/*
 * Assembles the controls gallery: KitchenSink stacks one KitchenSinkRow per group of sample
 * controls inside a vertically scrolling column, and each row hands its RowScope to the sample
 * composables. KitchenSinkDropdown holds the only state here, a remembered selection that both of
 * its dropdowns display. The enabled dropdown changes that selection through
 * KitchenSinkDropdownSelectHandler, which calls back into updateSelectedValue. Samples are invoked
 * in several styles (operator invoke, content lambdas, with blocks, a RowScope extension), but
 * each one just draws into the row it is given.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.Dropdown
import jewel.DropdownItem
import jewel.IconButton
import jewel.icons.Icon
import jewel.icons.icon.more
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/**
 * The dropdown demo: a menu of three values, the chosen one shown beside it.
 */
internal object KitchenSinkDropdown {
    private val values = listOf("1", "2", "3")

    fun updateSelectedValue(state: MutableState<String>, value: String) {
        state.value = value
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        // Remembered per place in composition, so each time this row enters composition the
        // selection restarts at the first value, 1.
        val selected = remember { mutableStateOf(values.first()) }
        // remember is keyed on the state, so one handler instance is kept while the same state
        // object lives.
        Dropdown(
            values.map { value -> DropdownItem(value) { Text(value) } },
            onItemClick = remember(selected) { KitchenSinkDropdownSelectHandler(selected) },
        ) {
            Text(selected.value)
        }
        // Same items, but with enabled = false and a separate click handler; its header still
        // shows the value picked in the first dropdown.
        Dropdown(
            values.map { value -> DropdownItem(value, enabled = false) { Text(value) } },
            onItemClick = DisabledDropdownItemClick,
        ) {
            Text(selected.value)
        }
    }
}

@Composable
private fun KitchenSinkRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.padding(vertical = 1.unit),
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The controls gallery: every control of the app in its states.
 */
@Composable
fun KitchenSink() {
    // verticalScroll comes before the horizontal padding, so the padding applies inside the
    // scrolling content.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = APP_HORIZONTAL_PADDING)) {
        KitchenSinkRow { KitchenSinkText() }
        KitchenSinkRow { KitchenSinkTextAlt() }
        KitchenSinkRow { KitchenSinkThemeToggle(this) }
        KitchenSinkRow { KitchenSinkTabSwitch(this) }
        KitchenSinkRow {
            ActiveButtonRow(this)
            DisabledActiveButtonRow(this)
            DisabledOutlineButtonRow(this)
        }
        KitchenSinkRow {
            with(KitchenSinkButtonRow) { invoke() }
            KitchenSinkDisabledButton.invoke(this)
            KitchenSinkFocusedButton.invoke(this)
        }
        KitchenSinkRow {
            KitchenSinkDisabledFocusedButton.invoke(this)
            KitchenSinkDefaultButton.invoke(this)
            KitchenSinkDisabledDefaultButton.invoke(this)
        }
        KitchenSinkRow {
            LinkButtonRow(this)
            DisabledLinkButtonRow(this)
            KitchenSinkEnabledLinkButton.content(this)
        }
        KitchenSinkRow {
            KitchenSinkLabel.content(this)
            KitchenSinkLink.content(this)
            KitchenSinkDisabledLink.content(this)
        }
        KitchenSinkRow { with(KitchenSinkInputRow) { invoke() } }
        KitchenSinkRow { with(KitchenSinkInputRowAlt) { invoke() } }
        // Content is a RowScope extension declared inside KitchenSinkEchoedInput, so the call
        // needs that object in scope through with as well as the row receiver.
        KitchenSinkRow { with(KitchenSinkEchoedInput) { Content() } }
        KitchenSinkRow { KitchenSinkDisabledErrorInput(this) }
        KitchenSinkRow { KitchenSinkDropdown(this) }
        KitchenSinkRow {
            KitchenSinkIcon()
            // The description is empty, and MoreIconButtonClick does nothing when invoked.
            IconButton(Icon.more, 2.unit, 3.unit, "", MoreIconButtonClick)
        }
    }
}
