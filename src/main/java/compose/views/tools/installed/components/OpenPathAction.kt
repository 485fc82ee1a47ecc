/*
 * Click handler that asks the OS integration to open the tool's fullPath, read when clicked.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

class OpenPathAction(private val osIntegration: OSIntegrationManager, private val tool: ApplicationManagerModelLocalEntryModel) : () -> Unit {
	override fun invoke() {
		osIntegration.openPath(tool.fullPath)
	}

}
