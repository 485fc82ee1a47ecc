/*
 * Builds the collapsible proxy section: a type selector that is always shown, plus one sub-panel
 * that fades in for the current proxy type. Settings, the settings manager, OS integration and
 * translations all come from composition locals, and every edit is saved by a coroutine on the
 * manager's save dispatcher. The three FadeInOut conditions test different values of
 * settings.proxy.type, so at most one panel is visible at a time.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager

import compose.appSettings
import compose.components.decorations.FadeInOut
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.views.settings.relocateOnInit

import jewel.Input

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The proxy type and, for the chosen type, its system link, configuration URL or host, port and user name. */
@Composable
fun ProxySection(expanded: Boolean = false, onClick: () -> Unit, revealOnInit: Boolean = false) {
    val settings = appSettings.current
    val settingsManager = localSettingsManager.current
    val osIntegration = LocalOsIntegration.current
    val i18n = localI18n.current
    // When revealOnInit is set, the section gets relocateOnInit; otherwise it uses the plain
    // Modifier.
    val modifier = if (revealOnInit) Modifier.relocateOnInit() else Modifier

    CollapsibleSection(i18n.tr("Proxy"), expanded = expanded, onClick = onClick, modifier = modifier) {
        // Every ProxyType is offered, each labelled with its enum name; for example, Manual is
        // shown as "Manual".
        Row { ProxyTypeSelector(settings.proxy.type, ProxyType.values().associateWith { it.name }, "", settingsManager) }
        FadeInOut(settings.proxy.type == ProxyType.System) { SystemProxyField(i18n, osIntegration) }
        FadeInOut(settings.proxy.type == ProxyType.Auto, content = { ProxyConfigurationUrlField(settings, i18n, settingsManager)(this) })
        FadeInOut(settings.proxy.type == ProxyType.Manual) {
            Column {
                // this@FadeInOut passes the fade's AnimatedVisibilityScope, because a bare this
                // inside Column would be the ColumnScope.
                ProxyHostPortField(settings, i18n, settingsManager)(this@FadeInOut)
                Field {
                    // The user name change is wrapped in a ProxyUsernameUpdate and saved on the
                    // same dispatcher as the other proxy fields.
                    Input(
                        value = settings.proxy.auth.username,
                        onChange = { username -> GlobalScope.launch(settingsManager.saveDispatcher) { settingsManager.updateSettings(ProxyUsernameUpdate(username)) } },
                        placeholder = i18n.tr("User name")
                    )
                }
            }
        }
    }
}
