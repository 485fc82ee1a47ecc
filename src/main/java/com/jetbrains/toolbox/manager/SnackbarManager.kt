/*
 * Abstracts showing snackbars, so callers can suspend until one closes and read its outcome.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

interface SnackbarManager {
    /**
     * Shows [info] and waits until it is closed; true when its action was taken.
     */
    suspend fun showSnackbar(info: SnackbarInfo): Boolean?
}
