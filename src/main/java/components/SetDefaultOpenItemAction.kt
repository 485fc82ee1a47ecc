/*
 * A settings change that records openItem's tool and channel as the default for the entry's
 * project path.
 */
package components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings

class SetDefaultOpenItemAction (private val openItem : OpenItem, private val entry : ApplicationManagerModelProjectEntry) :
    (SelfSettings) -> Unit {

    override fun invoke(settings: SelfSettings) {
        // Skipped when this tool is already the default, so setDefaultOpenItem runs only for a
        // real change.
        if (openItem.key != entry.defaultOpenItemKey) {
            settings.setDefaultOpenItem(
                entry.project.fullPath,
                openItem.applicationType,
                openItem.channelId
            )
        }
    }
}
