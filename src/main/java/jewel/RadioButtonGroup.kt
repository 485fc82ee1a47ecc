/*
 * Lays out a column of radio rows built from RadioItem values. The whole row is the click target.
 * The caller owns the selection: it changes it in onClick and passes it back in as selected. A row
 * may also show a second text, in the colour given or else through SecondaryText.
 */
package jewel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import compose.components.decorations.SecondaryText

/**
 * One radio row: its label, the value handed to onClick, and an optional second text with an
 * optional colour.
 */
class RadioItem<T>(
    val text: String,
    val data: T,
    val secondaryText: String? = null,
    val secondaryTextColor: Color? = null,
)

/**
 * A column of radio buttons, one per item; [selected] is the data of the checked one.
 */
@Composable
fun <T> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selected: T?,
    modifier: Modifier = Modifier,
    onClick: (T) -> Unit,
) {
    Column(modifier) {
        items.forEach { item ->
            Row(
                Modifier
                    .selectable(item.data == selected, role = Role.RadioButton) { onClick(item.data) }
                    .padding(vertical = 0.25.unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio itself takes no clicks, because onClick is null. The row's selectable
                // handles the click and gives the radio role for accessibility.
                RadioButton(item.data == selected, onClick = null)
                Text(item.text, Modifier.padding(start = 1.unit), style = MaterialTheme.typography.body1)
                if (item.secondaryText != null) {
                    if (item.secondaryTextColor != null) {
                        Text(item.secondaryText, Modifier.padding(start = 1.unit), item.secondaryTextColor)
                    } else {
                        SecondaryText(item.secondaryText, Modifier.padding(start = 1.unit))
                    }
                }
            }
        }
    }
}
