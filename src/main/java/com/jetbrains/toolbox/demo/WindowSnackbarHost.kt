/*
 * Supplies the Scaffold's snackbar host, which draws every snackbar of a SnackbarHostState as a
 * DismissableSnackbar.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import compose.components.snackbars.DismissableSnackbar

/** The window's snackbar host: each snackbar shown as a [DismissableSnackbar]. */
internal object WindowSnackbarHost {

    /**
     * Kept as one value, so every SnackbarHost receives the same lambda.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit = { snackbarData ->
        DismissableSnackbar(snackbarData)
    }

    /**
     * Passed to Scaffold as snackbarHost in ToolboxWindow.create.
     */
    internal val host: @Composable (SnackbarHostState) -> Unit = { snackbarHostState ->
        SnackbarHost(snackbarHostState, snackbar = snackbar)
    }
}
