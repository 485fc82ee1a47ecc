/*
 * A callable composable that shows the automatic-proxy configuration URL in a form input and
 * writes each edit back through the settings manager. The shown value is read from the
 * SelfSettings passed in, and edits reach it only through updateSettings on the manager's save
 * dispatcher.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import jewel.Input
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

/**
 * Implementing the composable function type lets callers invoke an instance directly, as
 * ProxySection does with (this).
 */
class ProxyConfigurationUrlField(
    private val settings: SelfSettings,
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Field {
            Input(
                value = settings.proxy.configurationUrl,
                onValueChange = { newUrl ->
                    // Persist the new configuration URL in the background, after the keys typed before it
                    GlobalScope.launch(settingsManager.saveDispatcher) {
                        // The lambda parameter shadows the settings field, so the new URL is
                        // written to the object updateSettings passes in.
                        settingsManager.updateSettings { settings -> settings.proxy.configurationUrl = newUrl }
                    }
                },
                placeholder = i18n.tr("")
            )
        }
    }
}
