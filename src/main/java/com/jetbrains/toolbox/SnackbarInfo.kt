/*
 * Builds translated bottom-bar messages; the factories fill {0} with the tool name and translate
 * when called, so the text uses the language current at that moment.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n

/**
 * A message shown at the bottom of the window; with an [actionLabel] it asks the user to confirm that action.
 */
class SnackbarInfo(val message: String, val actionLabel: String? = null) {
    companion object {
        fun confirmRemoval(name: String) = SnackbarInfo(i18n.tr("Remove {0}?", name), i18n.tr("Remove"))

        fun confirmUninstall(name: String) = SnackbarInfo(i18n.tr("Uninstall {0}?", name), i18n.tr("Uninstall"))

        fun toolLogsNotFound(name: String) = SnackbarInfo(i18n.tr("No logs of {0} found", name))
    }
}
