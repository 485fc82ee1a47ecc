/*
 * Composable row content that shows the tool's displayPath as plain text; the RowScope argument
 * only fits the row-content type and is not used.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

class DisplayPathText(private val tool: ApplicationManagerModelLocalEntryModel) : @Composable (RowScope) -> Unit {
	@Composable
	override fun invoke(scope: RowScope) {
		Text(tool.displayPath)
	}
}
