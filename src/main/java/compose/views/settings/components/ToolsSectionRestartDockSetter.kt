/*
 * Settings mutator that writes its captured flag to tools.restartDockWhenUpdated when applied to
 * SelfSettings.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.SelfSettings

class ToolsSectionRestartDockSetter(private val newValue: Boolean) : (SelfSettings) -> Unit {

    override fun invoke(settings: SelfSettings) {
        settings.tools.restartDockWhenUpdated = newValue
    }
}
