/*
 * A settings mutation that sets tools.updateAllAutomatically to the captured value when
 * updateSettings applies it.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.SelfSettings

internal class UpdateAllAutomaticallySettingsUpdate(
    private val newValue: Boolean
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.tools.updateAllAutomatically = newValue
    }
}
