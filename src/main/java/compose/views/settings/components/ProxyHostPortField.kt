/*
 * Lays out the manual-proxy host and port as two inputs in one form field, separated by a small
 * gap. Each edit launches its own write on the settings manager's save dispatcher, and the values
 * shown are read from the SelfSettings passed in.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.form.Field

import jewel.Input
import jewel.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.xnap.commons.i18n.I18n

internal class ProxyHostPortField(
    private val settings: SelfSettings,
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = Field {
        // Host edits are handed to ProxyHostUpdate rather than set inline as the port is.
        Input(
            value = settings.proxy.host,
            onValueChange = { newHost -> GlobalScope.launch(settingsManager.saveDispatcher) { ProxyHostUpdate(settingsManager, newHost).update() } },
            placeholder = i18n.tr(""),
        )
        Spacer(modifier = Modifier.width(3.unit))
        // The port is shown as text, and any text that does not parse as an Int is stored as 0;
        // for example, both "80a" and a cleared field save port 0.
        Input(
            value = "${settings.proxy.port}",
            onValueChange = { newPort -> GlobalScope.launch(settingsManager.saveDispatcher) { settingsManager.updateSettings { it.proxy.port = newPort.toIntOrNull() ?: 0 } } },
            placeholder = i18n.tr(""),
        )
    }
}
