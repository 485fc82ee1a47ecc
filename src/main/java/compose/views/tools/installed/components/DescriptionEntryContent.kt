/*
 * Composable column content that places the tool's open-path link inside a DescriptionEntry.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

class DescriptionEntryContent(private val i18n: I18n, private val osIntegration: OSIntegrationManager, private val tool: ApplicationManagerModelLocalEntryModel) :
	@Composable
	(ColumnScope) -> Unit {
	@Composable
	override fun invoke(scope: ColumnScope) {
		// A new LinkButtonContent is built on each recomposition and called with the content
		// lambda's receiver as its RowScope; the ColumnScope argument is not used.
		DescriptionEntry(content = { LinkButtonContent(i18n, osIntegration, tool)(this) })
	}
}
