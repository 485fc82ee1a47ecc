/*
 * Bridges SnackbarManager to a Compose SnackbarHostState: until connect supplies a host,
 * showSnackbar returns null, and after that it suspends until the snackbar is dismissed or its
 * action is pressed.
 */
package compose

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

/**
 * Shows snackbars in the window's snackbar host once the window content has connected it.
 */
class SnackbarManagerImpl : SnackbarManager {
    private var hostState: SnackbarHostState? = null

    fun connect(hostState: SnackbarHostState) {
        this.hostState = hostState
    }

    override suspend fun showSnackbar(info: SnackbarInfo): Boolean? {
        val hostState = hostState ?: return null
        // A snackbar with an action stays until the user responds; one without an action shows
        // only briefly.
        val duration = if (info.actionLabel != null) SnackbarDuration.Indefinite else SnackbarDuration.Short
        // True only when the action was pressed; a dismissal or a timeout gives false.
        return hostState.showSnackbar(info.message, info.actionLabel, duration) == SnackbarResult.ActionPerformed
    }
}
