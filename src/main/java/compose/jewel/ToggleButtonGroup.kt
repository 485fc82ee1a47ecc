/*
 * Draws a one-of-many selector as a single outlined row of joined cells, one per item; the cell
 * whose value equals the selected value gets the primary fill and contrasting text. The group
 * holds no state of its own, so the caller owns the selection and must pass the new value back in
 * after onSelect fires.
 */
package compose.jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import jewel.unit

/**
 * A row of joined toggle buttons of which exactly the one holding [selected] is on.
 */
@Composable
fun <T> ToggleButtonGroup(selected: T, items: List<ToggleButtonItem<T>>, onSelect: (T) -> Unit) {
    val colors = MaterialTheme.colors
    val shape = RoundedCornerShape(4.dp)
    Row(Modifier.border(1.dp, colors.onSurface.copy(alpha = 0.3f), shape)) {
        items.forEach { item ->
            val isSelected = item.value == selected
            Row(
                Modifier
                    .selectable(isSelected, role = Role.RadioButton) { if (!isSelected) onSelect(item.value) }
                    .background(if (isSelected) colors.primary else Color.Transparent, shape)
                    .padding(horizontal = 1.5.unit, vertical = 0.5.unit),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onPrimary over the primary fill and onSurface over the transparent background
                // keep the text and icon readable in both states.
                val color = if (isSelected) colors.onPrimary else colors.onSurface
                if (item.icon != null) {
                    // The item text also serves as the icon's content description.
                    Icon(item.icon, item.text, Modifier.size(2.unit).padding(end = 0.5.unit), color)
                }
                Text(item.text, color = color, style = MaterialTheme.typography.body1)
            }
        }
    }
}
