/*
 * Shows the appearance-behavior text in the secondary text color, with the theme's body2 style
 * substituted for body1. Content styled as body1 inside this block therefore picks up body2.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.xnap.commons.i18n.I18n
import unnamed.SECONDARY_TEXT_COLOR

@Composable
internal fun RowScope.AppearanceBehaviorLocalText(i18n: I18n) {
    CompositionLocalProvider(LocalContentColor provides SECONDARY_TEXT_COLOR.current()) {
        MaterialTheme(
            typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)
        ) {
            AppearanceBehaviorTextContent(i18n)
        }
    }
}
