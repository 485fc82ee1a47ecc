/*
 * Shows an icon that opens a Material dropdown menu of items when clicked. Whether the menu is
 * open lives in expanded, which a caller may pass in to open or close the menu from outside.
 * Choosing an enabled item closes the menu before calling onItemClick with that item's value.
 * Dismissing the menu closes it with no call.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * An [icon] that opens a menu of [items]; choosing one closes the menu and calls [onItemClick]
 * with its value. [DropdownItem.delimiter] shows as a divider.
 */
@Composable
fun <T> Dropdown(
    items: List<DropdownItem<T>>,
    onItemClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    indication: Indication = NoIndication,
    icon: @Composable () -> Unit,
) {
    Box(modifier) {
        Box(
            Modifier.clickable(remember { MutableInteractionSource() }, indication) { expanded.value = true },
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false }) {
            items.forEach { item ->
                if (item === DropdownItem.delimiter) {
                    Divider()
                } else {
                    DropdownMenuItem(
                        onClick = {
                            expanded.value = false
                            onItemClick(item.value)
                        },
                        enabled = item.enabled,
                    ) {
                        // item.content is drawn inside a Row, so it can use RowScope, and it is
                        // centred vertically.
                        Row(verticalAlignment = Alignment.CenterVertically) { item.content(this) }
                    }
                }
            }
        }
    }
}
