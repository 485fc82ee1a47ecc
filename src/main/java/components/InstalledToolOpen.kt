/*
 * Opens an installed tool with no item to open, then keeps the caller's opening flag unchanged for
 * INLINE_LOADER_DURATION before clearing it.
 */
package components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

import kotlinx.coroutines.delay

internal suspend fun openInstalledTool(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
    opening: MutableState<Boolean>,
) {
    applicationManager.activateApplication(entry.feedItem.applicationType, entry.channelId, null)
    // The wait begins only after activation returns.
    delay(INLINE_LOADER_DURATION)
    opening.value = false
}
