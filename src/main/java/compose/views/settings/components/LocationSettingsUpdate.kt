/*
 * Function object that writes one fixed location into shellScripts of any SelfSettings it
 * receives.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.SelfSettings

internal class LocationSettingsUpdate(
    private val location: String
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        settings.shellScripts.location = location
    }
}
