/*
 * A settings mutation that sets shellScripts.enabled to the captured flag when updateSettings
 * applies it.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.SelfSettings

internal class ShellScriptsEnabledSettingsUpdate(
    private val enabled: Boolean
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.shellScripts.enabled = enabled
    }
}
