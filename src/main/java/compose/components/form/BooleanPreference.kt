/*
 * Renders a labelled checkbox where the whole row toggles the value, not just the box. The Row
 * carries the toggleable modifier with the Checkbox role, so clicks on the label or the box both
 * call onValueChange with the flipped value. Description lines sit in a column indented beneath
 * and render only when given.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import jewel.unit

/**
 * A checkbox setting: [text] beside the box, [description] and [descriptionContent] below it.
 */
@Composable
fun BooleanPreference(
    text: String,
    value: Boolean,
    onValueChange: (Boolean) -> Unit,
    description: String? = null,
    contentPadding: PaddingValues = defaultFieldPaddings,
    descriptionContent: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(Modifier.padding(contentPadding)) {
        Row(
            Modifier.toggleable(value, role = Role.Checkbox, onValueChange = onValueChange),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange leaves the box display-only and not clickable itself. Its
            // clicks then fall to the row's toggleable, so the change is reported once, from one
            // place.
            Checkbox(value, onCheckedChange = null)
            Text(text, Modifier.padding(start = 1.unit), style = MaterialTheme.typography.body1)
        }
        // Indented 3 units so descriptions line up under the label text rather than under the box.
        Column(Modifier.padding(start = 3.unit)) {
            if (description != null) DescriptionEntry(description)
            // Invoked with this indented Column as receiver, so the caller's content stacks below
            // the plain description.
            descriptionContent?.invoke(this)
        }
    }
}
