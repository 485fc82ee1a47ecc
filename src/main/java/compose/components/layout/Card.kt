/*
 * Lays out a tool card as an icon beside a text column. The column stacks the name in h2, an
 * optional version line, free content, and an optional footer row. The footer row is composed only
 * when a settings button or a what's-new slot is given. The what's-new slot sits 2 units right of
 * the settings button.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.unit

/**
 * A public icon size in layout units, exposed so card icon slots can match it.
 */
val CARD_ICON_SIZE = 6.unit

/**
 * An [icon] at the left of the [name] and [versionAndBuild], with the [content] below them, then
 * the [settingsButton] row and the [whatsNew] link.
 */
@Composable
fun Card(
    name: String,
    versionAndBuild: String? = null,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = {},
    settingsButton: (@Composable () -> Unit)? = null,
    whatsNew: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // Top alignment keeps the icon level with the name even when content makes the column tall.
    Row(modifier.padding(vertical = 2.unit), verticalAlignment = Alignment.Top) {
        icon()
        Column(Modifier.padding(start = 2.unit)) {
            Text(name, style = MaterialTheme.typography.h2)
            if (versionAndBuild != null) SecondaryText(versionAndBuild, Modifier.padding(top = 0.25.unit))
            content()
            // Omitted when both slots are null, so a bare card gets no empty row or extra top gap.
            if (settingsButton != null || whatsNew != null) {
                Row(Modifier.padding(top = 1.unit), verticalAlignment = Alignment.CenterVertically) {
                    settingsButton?.invoke()
                    if (whatsNew != null) Column(Modifier.padding(start = 2.unit)) { whatsNew() }
                }
            }
        }
    }
}
