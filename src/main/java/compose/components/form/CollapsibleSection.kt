/*
 * Draws a clickable header, a rotating arrow plus the title, that shows or hides its content with
 * the shared fade. Expansion comes from the caller's expanded value when given, otherwise from a
 * remembered local flag. A click reports a statistics event only when going from collapsed to
 * expanded. It then calls onClick, or flips the local flag when there is no onClick.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.jetbrains.toolbox.analytics.EventGenerator
import compose.components.decorations.FadeInOut
import jewel.Icon
import jewel.icons.icon.expand
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/**
 * A section whose [content] shows under its [title] while expanded. Given [expanded] and [onClick]
 * the caller holds the state; else the section holds it and reports each expanding to [onStatisticsEvent].
 */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onStatisticsEvent: (EventGenerator) -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Survives recomposition but is lost when the section leaves composition, so a section holding
    // its own state reopens collapsed.
    val ownState = remember { mutableStateOf(false) }
    // A non-null expanded overrides ownState entirely; ownState only matters when expanded is
    // null.
    val isExpanded = expanded ?: ownState.value
    Column(modifier) {
        Row(
            Modifier
                .clickable {
                    // Checked before any toggling, so the event fires on the click that opens the
                    // section and not on the one that closes it.
                    if (!isExpanded) onStatisticsEvent(EventGenerator.Mouse)
                    if (onClick != null) onClick() else ownState.value = !ownState.value
                }
                .padding(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow turns 90 degrees while open, and the title doubles as the icon's
            // description.
            Icon(jewel.icons.Icon.expand, title, 1.5.unit, modifier = Modifier.rotate(if (isExpanded) 90f else 0f))
            Text(title, Modifier.padding(start = 0.5.unit), style = MaterialTheme.typography.h2)
        }
        // The content is removed from composition after the fade-out, so its remembered state does
        // not survive a collapse.
        FadeInOut(isExpanded) {
            Column(Modifier.padding(start = 2.unit), content = content)
        }
    }
}
