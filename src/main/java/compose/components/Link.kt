/*
 * Draws clickable text in link colours: linkColor picks the disabled, hovered or primary colour
 * from the hover state that each link tracks through its own interaction source. Link adds an
 * optional leading icon, an external-link mark and opening a URL through the OS integration, while
 * LinkButton is the plain text form in a smaller style.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.jewel.Cursor
import compose.jewel.cursor
import jewel.ExternalLinkIcon
import jewel.Icon
import jewel.NoIndication
import jewel.unit
import unnamed.LINK_HOVER_COLOR

@Composable
private fun linkColor(enabled: Boolean, hovered: Boolean): Color = when {
    !enabled -> MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
    hovered -> LINK_HOVER_COLOR.current()
    else -> MaterialTheme.colors.primary
}

// A link whose text is a hidden (empty) string still shows where it can be clicked.
internal fun Modifier.blankTextPlaceholder(text: String, color: Color): Modifier =
    if (text.isNotEmpty()) this else defaultMinSize(4.unit, 2.unit).background(color.copy(alpha = 0.3f))

/**
 * Clickable text in the link colour. With a [url] a click also opens it, and [external] marks it
 * with the external-link icon; [icon] is drawn before the text.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true,
    icon: ImageVector? = null,
    iconSize: Dp = 2.unit,
    iconModifier: Modifier = Modifier,
    external: Boolean = url != null,
    primary: Boolean = false,
    inline: Boolean = false,
    style: TextStyle = MaterialTheme.typography.body1,
) {
    // The same source goes to clickable, so hovered follows the pointer over this link.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Looked up only when there is a URL to open.
    val osIntegration = if (url != null) LocalOsIntegration.current else null
    val color = linkColor(enabled, hovered)
    Row(
        modifier
            .blankTextPlaceholder(text, color)
            .cursor(Cursor.Hand)
            .clickable(interactionSource, NoIndication, enabled) {
                // onClick runs first and then the URL opens; with no OS integration provided the
                // URL is skipped.
                onClick()
                if (url != null) osIntegration?.openUrl(url)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The text doubles as the icon's content description.
            Icon(icon, text, iconSize, tint = color, modifier = iconModifier)
            Spacer(Modifier.width(0.5.unit))
        }
        Text(
            text,
            color = color,
            style = style.copy(
                fontWeight = if (primary) FontWeight.SemiBold else style.fontWeight,
                textDecoration = if (inline || hovered) TextDecoration.Underline else null,
            ),
        )
        // external defaults to whether a URL is given, but callers can set it either way.
        if (external) {
            // Provides the link colour and text style so the external icon matches the text.
            CompositionLocalProvider(LocalContentColor provides color) {
                ProvideTextStyle(style) { ExternalLinkIcon(Modifier.padding(start = 0.25.unit)) }
            }
        }
    }
}

/**
 * A text-only button in the link style, lighter than [jewel.Button].
 */
@Composable
fun LinkButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The placeholder and the text take linkColor from the same state, so they always agree.
    Text(
        text,
        modifier
            .blankTextPlaceholder(text, linkColor(enabled, hovered))
            .cursor(Cursor.Hand)
            .clickable(interactionSource, NoIndication, enabled, onClick = onClick)
            .padding(vertical = 0.25.unit),
        color = linkColor(enabled, hovered),
        style = MaterialTheme.typography.body2,
    )
}
