/*
 * Draws one line of body1 text that takes its color from the surrounding content color, faded when
 * disabled.
 */
package jewel

import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
public fun Label(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = when {
            // The color is read from the nearest LocalContentColor provider; when disabled, the
            // same hue is kept and only its alpha is replaced with ContentAlpha.disabled.
            enabled -> LocalContentColor.current
            else -> LocalContentColor.current.copy(alpha = ContentAlpha.disabled)
        },
        style = MaterialTheme.typography.body1,
    )
}
