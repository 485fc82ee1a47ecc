/*
 * Pairs an application-and-channel key with an enter callback and with composable content that
 * takes a Boolean.
 */
package components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

/**
 * Data-class equality compares all three properties, so two items match only if they share the
 * same lambda instances.
 */
data class ToolItem(
    val key: ApplicationIdAndChannel,
    val onEnter: () -> Unit,
    val content: @Composable (Boolean) -> Unit
)
