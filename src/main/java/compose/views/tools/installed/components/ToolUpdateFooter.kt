/*
 * Shows two buttons for an installed entry that has a default update on offer: the first starts
 * that update, the second skips it. Each click launches the matching background call in
 * GlobalScope without waiting, then calls the caller's callback at once. So updateAction and
 * dismissAction run before the update or skip has finished, and they must not assume it has.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import components.skipDefaultUpdate
import components.updateApplication
import jewel.Button
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** Footer of an installed tool's What's New: update it to its offered build, or skip that build. */
@Composable
fun ToolUpdateFooter(
    item: ApplicationManagerModelLocalEntryModel,
    hasUpdate: Boolean,
    updateAction: () -> Unit,
    dismissAction: () -> Unit,
) {
    val applicationManager = localApplicationManager.current
    val i18n = localI18n.current
    // An entry with no defaultUpdate returns before anything is composed, so the footer takes no
    // space. hasUpdate only chooses the label, for example one that names the offered version.
    val update = item.defaultUpdate ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
        Button(
            if (hasUpdate) i18n.tr("Update to {0}", update.feedItem.version) else i18n.tr("Update"),
            onClick = {
                GlobalScope.launch { updateApplication(applicationManager, item) }
                updateAction()
            },
            isDefault = true,
        )
        Button(
            i18n.tr("Skip this update"),
            onClick = {
                GlobalScope.launch { skipDefaultUpdate(applicationManager, item) }
                dismissAction()
            },
        )
    }
}
