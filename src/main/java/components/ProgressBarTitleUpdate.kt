package components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ActionProgress

/**
 * Sets the progress bar title to the current task's short name.
 */
internal class ProgressBarTitleUpdate(
    private val actionProgress: ActionProgress,
    private val titleState: MutableState<String>
) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        titleState.value = actionProgress.shortTaskName
    }
}
