/*
 * Draws a rounded text button whose fill, text and border colours come from the Material theme
 * according to its flags. All of them are dimmed together when the button is disabled. Hover and
 * focus are read from the same interaction source that clickable uses, so the fill lightens on
 * hover and the border turns primary on focus. NoIndication is passed as the click indication, and
 * focusable can remove the button from focus traversal.
 */
package jewel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A text button. [isDefault] fills it with the primary colour, [active] draws it in the primary
 * colour, [outline] draws only its border; [isFocused] shows the focus ring as if it had focus.
 */
@Composable
fun Button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    outline: Boolean = false,
    isDefault: Boolean = false,
    isFocused: Boolean = false,
    focusable: Boolean = true,
) {
    val colors = MaterialTheme.colors
    // This same source must be handed to clickable below. Otherwise focused and hovered would
    // never change.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val hovered by interactionSource.collectIsHoveredAsState()
    // When disabled, every colour's alpha is multiplied by ContentAlpha.disabled, so a fill at
    // 0.08 alpha drops below 0.08.
    val alpha = if (enabled) 1f else ContentAlpha.disabled
    val shape = RoundedCornerShape(4.dp)

    // outline wins over isDefault and gives a transparent fill. Hover lightens only the neutral
    // fill, from 0.08 to 0.14 alpha of onSurface, and only when the button is enabled.
    val background = when {
        outline -> Color.Transparent
        isDefault -> colors.primary
        else -> colors.onSurface.copy(alpha = if (hovered && enabled) 0.14f else 0.08f)
    }
    // isDefault gives onPrimary text only when the button is filled. With outline set, the text
    // falls through to primary if active, else onSurface.
    val textColor = when {
        isDefault && !outline -> colors.onPrimary
        active -> colors.primary
        else -> colors.onSurface
    }
    // Focus beats active and outline. A forced isFocused shows even when the button is disabled,
    // but real focus needs enabled. Active borders use primary and plain outlines use onSurface,
    // both at half alpha.
    val borderColor = when {
        isFocused || (focused && enabled) -> colors.primary.copy(alpha = 0.6f)
        active || outline -> (if (active) colors.primary else colors.onSurface).copy(alpha = 0.5f)
        else -> Color.Transparent
    }

    Box(
        modifier = modifier
            .focusProperties { canFocus = focusable }
            .clickable(interactionSource, NoIndication, enabled = enabled, onClick = onClick)
            .border(if (isFocused || focused) 2.dp else 1.dp, borderColor.copy(alpha = borderColor.alpha * alpha), shape)
            .background(background.copy(alpha = background.alpha * alpha), shape)
            .defaultMinSize(minHeight = 3.unit)
            .padding(horizontal = 2.unit, vertical = 0.5.unit),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor.copy(alpha = alpha), style = MaterialTheme.typography.button)
    }
}
