/*
 * Emits one ManuallyInstalledTool composable for each local entry, keeping list order; an empty
 * list emits nothing.
 */
package components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal class ManuallyInstalledToolsColumn(
    private val manuallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = manuallyInstalledTools.forEach { ManuallyInstalledTool(it) }
}
