/*
 * Holds the inline icon slots that rich text places after links. One shared icon is padded a
 * quarter unit on its left and wrapped twice: once drawn in the theme's secondary colour, once in
 * LINK_HOVER_COLOR. Both wrappers take a String, the shape InlineTextContent gives its children,
 * and ignore it.
 */
package compose.jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import jewel.ExternalLinkIcon
import jewel.unit
import unnamed.LINK_HOVER_COLOR

object ExternalLinkInlineIcons {
    /**
     * The wrappers supply colour and text style through composition locals, so this one icon
     * serves both states.
     */
    internal val externalLinkIcon: @Composable () -> Unit = {
        ExternalLinkIcon(modifier = Modifier.padding(start = 0.25.unit))
    }
    // Shows the external link icon in the secondary color.
    internal val linkIcon: @Composable (String) -> Unit = {
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colors.secondary,
            LocalTextStyle provides MaterialTheme.typography.body1,
            content = externalLinkIcon,
        )
    }
    // Shows the external link icon in the link hover color.
    internal val hoveredLinkIcon: @Composable (String) -> Unit = {
        CompositionLocalProvider(
            LocalContentColor provides LINK_HOVER_COLOR.current(),
            LocalTextStyle provides MaterialTheme.typography.body1,
            content = externalLinkIcon,
        )
    }
}
