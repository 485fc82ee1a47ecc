/*
 * Holds one toggle button option: its value, label and optional icon.
 */
package compose.jewel

import androidx.compose.ui.graphics.vector.ImageVector

data class ToggleButtonItem<T>(
    val value: T,
    val text: String,
    val icon: ImageVector? = null,
)
