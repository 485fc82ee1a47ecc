/*
 * Shows a progress indicator next to a title; a LaunchedEffect keyed on the progress object runs
 * ProgressBarTitleUpdate, which fills a remembered title state.
 */
package compose.views.tools.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.ActionProgress
import components.ProgressBarTitleUpdate
import compose.components.decorations.SecondaryText
import jewel.ProgressIndicator
import jewel.unit

/** The progress of a running install, update or removal, with the task's name. */
@Composable
fun InstallProgress(progress: ActionProgress) {
    // The title is not keyed on progress, so after a switch it keeps the old text until the new
    // updater writes.
    val title = remember { mutableStateOf("") }
    // A different ActionProgress restarts the effect and cancels the previous updater.
    LaunchedEffect(progress) { ProgressBarTitleUpdate(progress, title).invoke(Unit) }
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
        // A negative fraction is passed as null, not as a value; -1f gives null, while 0.4f is
        // passed unchanged.
        ProgressIndicator(progress.fraction.takeIf { it >= 0f })
        SecondaryText(title.value)
    }
}
