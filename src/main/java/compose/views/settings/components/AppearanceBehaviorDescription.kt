/*
 * Wraps the appearance-behavior description content in a DescriptionEntry and passes the
 * translator and the shared MutableState flag through unchanged.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

@Composable
internal fun AppearanceBehaviorDescription(i18n: I18n, fullTextShown: MutableState<Boolean>) {
    DescriptionEntry {
        AppearanceBehaviorDescriptionContent(i18n, fullTextShown)
    }
}
