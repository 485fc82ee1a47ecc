package com.jetbrains.toolbox.demo

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import compose.components.snackbars.DismissableSnackbar

public object ComposableSingletons {

    public object MainKt {

        internal val lambda_1: @Composable (SnackbarData) -> Unit = { snackbarData ->
            DismissableSnackbar(snackbarData)
        }

        internal val lambda_2: @Composable (SnackbarHostState) -> Unit = { snackbarHostState ->
            val screens: Array<navigation.Screen?>? = com.jetbrains.toolbox.demo.screens

            SnackbarHost(snackbarHostState, snackbar = lambda_1)

            // Without registered main screens the rest of the group is skipped as well.
            if (screens == null) {
                currentComposer.skipToGroupEnd()
            }
        }
    }
}
