/*
 * Sets clearing to true and then clears the download cache on GlobalScope. The finally block
 * resets clearing, so the flag returns to false even if clearing throws.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationDiskUsage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Cleans the download cache, showing the loader while it runs
class DiskSizeEntryAction(
    private val diskSize: ApplicationDiskUsage,
    private val clearing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is set before launch, so the UI sees it before the coroutine starts.
        clearing.value = true
        GlobalScope.launch {
            try {
                diskSize.clearDownloadCache()
            } finally {
                clearing.value = false
            }
        }
    }
}
