/*
 * A row whose content swaps between a link and an inline loader, driven by one remembered flag
 * that a background removal sets and clears.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationManager

import compose.components.LinkButton
import compose.components.decorations.SecondaryText

import jewel.LoaderInline
import jewel.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.xnap.commons.i18n.I18n

// Removes the builds kept for rollback, showing the loader while it runs
class ToolsSectionOldBuildsContent(private val i18n: I18n, private val applicationManager: ApplicationManager) :
    @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The flag lives in this composition, so leaving the screen drops it even while removal is
        // still running.
        val removing = remember { mutableStateOf(false) }
        if (removing.value) {
            LoaderInline(2.unit, modifier = Modifier.padding(end = 1.unit))
            SecondaryText(i18n.tr("Removing old builds"))
        } else {
            // Setting the flag before launching shows the loader at once and hides the link, so
            // this row cannot start a second removal meanwhile.
            LinkButton(i18n.tr("Remove old builds"), onClick = {
                removing.value = true
                GlobalScope.launch {
                    try {
                        applicationManager.removeOldBuilds()
                    } finally {
                        // The finally block clears the flag even if removeOldBuilds throws, so the
                        // link returns instead of the loader staying up.
                        removing.value = false
                    }
                }
            })
        }
    }
}
