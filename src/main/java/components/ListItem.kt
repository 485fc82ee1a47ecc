/*
 * Holds one list row: its key, header flag, enter callback and focus-aware composable content.
 */
package components

import androidx.compose.runtime.Composable

data class ListItem(
    val key: String,
    val isHeader: Boolean = false,
    val onEnter: () -> Unit = {},
    val content: @Composable (hasFocus: Boolean) -> Unit
)
