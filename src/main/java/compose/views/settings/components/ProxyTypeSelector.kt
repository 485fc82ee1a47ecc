package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType

import jewel.RadioButtonGroup
import jewel.RadioItem

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A composable function that renders a radio button group for selecting proxy types.
 * It dynamically maps proxy types to their descriptions and updates settings on selection.
 *
 * @param proxyType The currently selected proxy type.
 * @param proxyTypeDescriptions A map mapping each `ProxyType` to a human-readable string representation.
 * @param defaultValue A fallback description used if no entry is found in `proxyTypeDescriptions`.
 * @param settingsManager An instance of `SettingsManager` for persisting selection changes.
 */
@Composable
internal fun RowScope.ProxyTypeSelector(
    proxyType: ProxyType,
    proxyTypeDescriptions: Map<ProxyType, String>,
    defaultValue: String,
    settingsManager: SettingsManager,
) {
    val items = ProxyType.values().map { type ->
        RadioItem(
            proxyTypeDescriptions.getOrDefault(type, defaultValue),
            type
        )
    }
    RadioButtonGroup(items, proxyType) { selectedType ->
        GlobalScope.launch {
            settingsManager.updateSettings { it.proxy.type = selectedType }
        }
    }
}
