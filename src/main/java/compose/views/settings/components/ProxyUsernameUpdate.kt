/*
 * Holds a username and, when applied to settings, stores it as the proxy authentication username.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.SelfSettings

internal class ProxyUsernameUpdate(
    private val username: String,
) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        // Overwrites any earlier value unchanged, including an empty string.
        settings.proxy.auth.username = username
    }
}
