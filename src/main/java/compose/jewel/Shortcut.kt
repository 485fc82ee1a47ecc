/*
 * Binds a hotkey and its aliases to an action through DisposableShortcutSubscription, and returns
 * the modifier with a tooltip attached. The tooltip shows the optional text with the hotkey's
 * label after it in secondary style. Because it registers a subscription, this is a composable
 * call and must run during composition.
 */
package compose.jewel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import compose.navigation.Hotkey
import jewel.unit
import unnamed.DisposableShortcutSubscription

@Composable
public fun Modifier.shortcut(
    hotkey: Hotkey, tooltip: String? = null, action: () -> Unit
): Modifier {
    // Every alias is registered with the same action and flag as the main hotkey.
    DisposableShortcutSubscription(hotkey to action) {
        addShortcut(hotkey, true, action)
        hotkey.aliases.forEach { alias ->
            addShortcut(alias, true, action)
        }
    }
    return tooltip {
        RichTooltip {
            // Tooltip text (if any) followed by the hotkey, aligned on their baselines
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (tooltip != null) {
                    Text(
                        tooltip,
                        Modifier.alignByBaseline()
                            .padding(end = 1.unit)
                    )
                }
                SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
            }
        }
    }
}
