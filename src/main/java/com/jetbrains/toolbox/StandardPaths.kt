/*
 * Derives the app's per-OS data folder under the user's home, and the log file inside it. Paths
 * are recomputed on every call and no folder is created except by configureLogging, which sends
 * tinylog's output to a file there.
 */
package com.jetbrains.toolbox

import org.tinylog.configuration.Configuration
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object StandardPaths {
    private const val FOLDER = "devtools-manager"

    /** The app's data folder: settings, storage, logs, installed tools. */
    fun getAppLocalDataLocation(): String {
        val home = System.getProperty("user.home")
        return when {
            OS.isWindows() -> Paths.get(home, "AppData", "Local", FOLDER)
            OS.isMac() -> Paths.get(home, "Library", "Application Support", FOLDER)
            else -> Paths.get(home, ".local", "share", FOLDER)
        }.toString()
    }

    /** The file the app's log is written to. */
    fun getLogFile(): Path = Paths.get(getAppLocalDataLocation(), "logs", "app.log")

    /** Points tinylog at [getLogFile]; call before the first log line. */
    fun configureLogging() {
        // The folder is created first because the file writer cannot create missing parents.
        Files.createDirectories(getLogFile().parent)
        Configuration.set("writer", "file")
        Configuration.set("writer.file", getLogFile().toString())
        // Append mode keeps earlier runs' log lines across restarts.
        Configuration.set("writer.append", "true")
    }
}
