/*
 * Renders the collapsible internal settings section. Each switch and input writes straight into
 * settings through settingsManager.updateSettings in a coroutine on GlobalScope. A link navigates
 * to the KitchenSink screen.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager

import compose.appSettings
import compose.components.Link
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field

import jewel.Input

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import navigation.Screen
import navigation.localNavigator

/** Developer settings, shown in internal mode: window mode, window reuse timeout, the tools feed and the controls gallery. */
@Composable
fun InternalSection() {
    val settings = appSettings.current
    val settingsManager = localSettingsManager.current
    val navigator = localNavigator.current
    val i18n = localI18n.current

    CollapsibleSection(title = i18n.tr("Internal")) {
        // The window mode update runs on GlobalScope's default dispatcher, unlike the two inputs
        // below, which use saveDispatcher.
        BooleanPreference(i18n.tr("Window mode"), settings.ui.windowMode, { value ->
            GlobalScope.launch { settingsManager.updateSettings { it.ui.windowMode = value } }
        })
        Field(label = i18n.tr("Window reuse timeout (ms)")) {
            // Text that doesn't parse as a Long stores 0: "250" saves 250, while "250ms" or an
            // empty field saves 0.
            Input(settings.internal.reuseWindowTimeoutMillis.toString(), onChange = { value ->
                GlobalScope.launch(settingsManager.saveDispatcher) { settingsManager.updateSettings { it.internal.reuseWindowTimeoutMillis = value.toLongOrNull() ?: 0 } }
            })
        }
        Field(label = i18n.tr("Tools feed URL")) {
            // The value is stored as typed, on every change of the input.
            Input(settings.internal.feedUrl, onChange = { value ->
                GlobalScope.launch(settingsManager.saveDispatcher) { settingsManager.updateSettings { it.internal.feedUrl = value } }
            })
        }
        Link(i18n.tr("Controls"), onClick = { navigator.navigate(Screen.KitchenSink) })
    }
}
