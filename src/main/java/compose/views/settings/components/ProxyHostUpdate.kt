/*
 * Sets the proxy host in settings to a string chosen at construction.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager

class ProxyHostUpdate(private val settingsManager: SettingsManager, private val newHost: String) {
    /**
     * Must run from a coroutine; the host is applied unchanged, even if empty.
     */
    suspend fun update() {
        settingsManager.updateSettings { settings -> settings.proxy.host = newHost }
    }
}
