/*
 * Wraps Material's Icon so that the drawn glyph and the box around it can differ in size.
 * IconButton builds on it: it passes buttonSize as the box and adds hover and click handling that
 * share one interaction source. ExternalLinkIcon takes its size from the current text style, so
 * the mark matches the text beside it.
 */
package jewel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import compose.components.decorations.hoverIndication
import jewel.icons.icon.ExternalLink

/**
 * An icon of [size], centred in a box of [boxSize].
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String,
    size: Dp,
    boxSize: Dp = size,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // The glyph is centred in the box. For example, a 16 dp icon in a 24 dp box leaves 4 dp on
    // each side.
    Box(modifier.size(boxSize), contentAlignment = Alignment.Center) {
        // The fully qualified name calls Material's Icon rather than this function of the same
        // name.
        androidx.compose.material.Icon(imageVector, contentDescription, Modifier.size(size), tint)
    }
}

/**
 * A clickable [Icon] whose ripple shows while the pointer is over it.
 */
@Composable
fun IconButton(
    imageVector: ImageVector,
    size: Dp,
    buttonSize: Dp,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // One source goes to both hoverIndication and clickable, so both see the same interactions.
    val interactionSource = remember { MutableInteractionSource() }
    Icon(
        imageVector,
        contentDescription,
        size,
        buttonSize,
        tint,
        modifier
            .hoverIndication(interactionSource, true)
            .clickable(interactionSource, rememberRipple(bounded = false, radius = buttonSize / 2), onClick = onClick),
    )
}

/**
 * The external-link mark, in the colour and at the size of the surrounding text.
 */
@Composable
fun ExternalLinkIcon(modifier: Modifier = Modifier) {
    // The text style's font size in sp is turned into dp with the current density, so the mark
    // scales with the text.
    val size = with(LocalDensity.current) { LocalTextStyle.current.fontSize.toDp() }
    Icon(jewel.icons.Icon.ExternalLink, "", size, modifier = modifier)
}
