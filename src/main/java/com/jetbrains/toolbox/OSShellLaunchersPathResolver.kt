/*
 * Gives the path as a string, and neither branch returns null; nothing here creates the folder.
 */
package com.jetbrains.toolbox

import java.io.File

/** The default folder for the tools' launcher scripts: `~/.local/bin` on Linux, else `scripts` in the data folder. */
class OSShellLaunchersPathResolver {
    fun resolveShellLinksTargetFolder(): String? =
        if (OS.isLinux()) File(System.getProperty("user.home"), ".local/bin").path
        else File(StandardPaths.getAppLocalDataLocation(), "scripts").path
}
