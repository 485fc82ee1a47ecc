/*
 * Emits an OnlineTool composable for each online entry, in list order; nothing is drawn for an
 * empty list.
 */
package components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal class OnlineToolsColumn(private val onlineTools: List<ApplicationManagerModelLocalEntryModel>) {
    @Composable operator fun invoke(scope: ColumnScope) = onlineTools.forEach { OnlineTool(it) }
}
