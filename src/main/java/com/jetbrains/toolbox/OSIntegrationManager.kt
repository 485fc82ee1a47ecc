/*
 * Starts external commands without waiting for them: open picks the opener on every call and start
 * logs a failed launch instead of throwing. The constructor subscribes to settings changes, so the
 * login entry changes only when the autostart flag flips, not at startup. setAutostart builds a
 * command line that reruns this JVM with the same jar or class path. It then writes a per-user Run
 * registry value on Windows, a LaunchAgents plist on macOS or an XDG autostart desktop file
 * elsewhere.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText

/**
 * Opens URLs, folders and files with the OS's opener (`xdg-open`, `open`, `explorer`; the system property
 * `app.opener` names another command) and keeps the OS's login entry in step with `settings.autostart`.
 */
class OSIntegrationManager(settingsManager: SettingsManager) {
    init {
        // Runs on the UI thread like every Signal listener, so the file or registry write happens
        // there.
        settingsManager.settingsChanged { (old, new) ->
            if (old.autostart != new.autostart) setAutostart(new.autostart)
        }
    }

    fun openUrl(url: String) = open(url)

    fun openPath(path: String) = open(path)

    fun openLogFile() = open(StandardPaths.getLogFile().toString())

    fun locateToolLogFile(logsDirectory: String): Boolean {
        val dir = Path(logsDirectory)
        // The directory check comes first because listing a path that is not a directory throws; a
        // missing, non-directory or empty folder gives false and opens nothing.
        if (!dir.isDirectory() || dir.listDirectoryEntries().isEmpty()) return false
        open(logsDirectory)
        return true
    }

    fun openSystemProxySettings() {
        // Any system other than macOS and Windows goes straight to gnome-control-center rather
        // than the generic opener.
        when {
            OS.isMac() -> open("x-apple.systempreferences:com.apple.preference.network?Proxies")
            OS.isWindows() -> open("ms-settings:network-proxy")
            else -> start("gnome-control-center", "network")
        }
    }

    private fun open(target: String) {
        val opener = System.getProperty("app.opener")
            ?: if (OS.isMac()) "open" else if (OS.isWindows()) "explorer" else "xdg-open"
        start(opener, target)
    }

    /**
     * Only IOException, such as a command that cannot be found, is caught; the started process is
     * never awaited.
     */
    private fun start(vararg command: String) {
        try {
            ProcessBuilder(*command).start()
        } catch (e: IOException) {
            Logger.warn(e) { "Cannot run ${command.joinToString(" ")}" }
        }
    }

    private fun setAutostart(enabled: Boolean) {
        val home = Path(System.getProperty("user.home"))
        // The data folder's last name, used for the registry value name, the plist label and both
        // file names, so disabling removes the same entry that enabling created.
        val name = Path(StandardPaths.getAppLocalDataLocation()).fileName.toString()
        // For "app.jar --install x" this gives "app.jar"; for a class launch it gives the main
        // class name.
        val main = System.getProperty("sun.java.command").substringBefore(' ') // the main class or jar, without arguments
        // Each class path entry is made absolute so the entry still works from whatever working
        // directory the OS uses at login.
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator).joinToString(File.pathSeparator) {
            File(it).absolutePath
        }
        // A jar launch becomes [java, -jar, /abs/app.jar]; a class launch becomes [java, -cp,
        // /abs/a.jar:/abs/b.jar, MainKt], with java taken from this JVM's home.
        val command = listOf(Path(System.getProperty("java.home"), "bin", "java").toString()) +
            if (main.endsWith(".jar")) listOf("-jar", File(main).absolutePath) else listOf("-cp", classPath, main)
        when {
            OS.isWindows() -> {
                val key = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
                // Every argument is wrapped in double quotes in the single registry string.
                if (enabled) Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER, key, name, command.joinToString(" ") { "\"$it\"" }
                ) else Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, key, name)
            }
            // trimMargin strips the indentation up to each bar; RunAtLoad makes the agent start
            // the command when the user logs in.
            OS.isMac() -> writeOrDelete(
                home.resolve("Library/LaunchAgents/$name.plist"), enabled,
                """<?xml version="1.0" encoding="UTF-8"?>
                |<plist version="1.0"><dict>
                |<key>Label</key><string>$name</string>
                |<key>ProgramArguments</key><array>${command.joinToString("") { "<string>$it</string>" }}</array>
                |<key>RunAtLoad</key><true/>
                |</dict></plist>
                |""".trimMargin()
            )
            else -> writeOrDelete(
                home.resolve(".config/autostart/$name.desktop"), enabled,
                "[Desktop Entry]\nType=Application\nName=$name\nExec=${command.joinToString(" ")}\n"
            )
        }
    }

    /**
     * Parent folders are created because LaunchAgents or .config/autostart may not exist yet;
     * disabling with no file present does nothing.
     */
    private fun writeOrDelete(file: Path, enabled: Boolean, text: String) {
        if (enabled) {
            file.parent.createDirectories()
            file.writeText(text)
        } else file.deleteIfExists()
    }
}
