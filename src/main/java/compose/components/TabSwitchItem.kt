/*
 * Holds one tab's title, optional badge, flags, padding and composable content as a plain value
 * holder with no behaviour of its own.
 */
package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * This is not a data class, so two instances with equal fields are still unequal.
 */
class TabSwitchItem(
    val title: String,
    val modifier: Modifier = Modifier,
    val badge: String? = null,
    val scrollable: Boolean = true,
    val enabled: Boolean = true,
    val contentPadding: PaddingValues = DefaultTabSwitchContentPadding,
    val content: @Composable () -> Unit
)
