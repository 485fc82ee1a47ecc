/*
 * Holds the app's own settings as a tree of mutable data classes, with SelfSettings as the root
 * and the other classes grouping settings by area. Every property has a default, so each class can
 * be created with no arguments and a fresh SelfSettings is a complete set of settings. The two
 * SelfSettings methods create a ProjectSettings entry on demand for a project path before changing
 * it. The enums give the allowed choices, and UILanguage turns its tag into a Locale when asked.
 */
package com.jetbrains.toolbox.datamodel

import java.util.Locale

/**
 * The app's own settings, kept as a JSON file by [com.jetbrains.toolbox.SettingsManager].
 */
data class SelfSettings(
    var ui: UISettings = UISettings(),
    var internal: InternalSettings = InternalSettings(),
    var update: UpdateSettings = UpdateSettings(),
    var tools: ToolsSettings = ToolsSettings(),
    var shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    var proxy: ProxySettings = ProxySettings(),
    var autostart: Boolean = false,
    /** How many builds of a channel are kept; 1 keeps none for rollback. */
    var channelHistory: Int = 2,
    var install_location: String? = null,
    /** Per project path: its marks (favourite, hidden, ...) and the tool that opens it by default. */
    var projects: MutableMap<String, ProjectSettings> = mutableMapOf(),
) {
    /**
     * Creates the project's entry on first use, so it can be called for paths not yet known.
     * Setting the same key again overwrites the earlier mark.
     */
    fun setSpecialProject(projectPath: String, key: String, value: Boolean) {
        projects.getOrPut(projectPath) { ProjectSettings() }.special[key] = value
    }

    /**
     * Also adds the entry if it is absent. A later call replaces the previous default and leaves
     * the project's marks as they are.
     */
    fun setDefaultOpenItem(projectPath: String, applicationType: String, channelId: String) {
        projects.getOrPut(projectPath) { ProjectSettings() }.defaultOpenItem = ApplicationIdAndChannel(applicationType, channelId)
    }
}

data class UISettings(
    var theme: Theme = Theme.Auto,
    var windowMode: Boolean = true,
    var hotkey: String = "",
    var language: UILanguage = UILanguage.Default,
)

data class InternalSettings(
    var enabled: Boolean = false,
    var reuseWindowTimeoutMillis: Long = 0,
    /** The URL of the tools feed; empty lists only what is installed. */
    var feedUrl: String = "",
)

data class UpdateSettings(var installAutomatically: Boolean = false)

data class ToolsSettings(
    var updateAllAutomatically: Boolean = false,
    var restartDockWhenUpdated: Boolean = false,
)

data class ShellScriptsSettings(var enabled: Boolean = false, var location: String? = null)

data class ProxySettings(
    var type: ProxyType = ProxyType.System,
    var configurationUrl: String = "",
    var host: String = "",
    var port: Int = 0,
    var auth: ProxyAuth = ProxyAuth(),
)

data class ProxyAuth(var username: String = "")

data class ProjectSettings(
    var special: MutableMap<String, Boolean> = mutableMapOf(),
    var defaultOpenItem: ApplicationIdAndChannel? = null,
)

enum class Theme { Light, Dark, Auto }

enum class ProxyType { System, Auto, Manual }

/**
 * Default carries no tag and so follows Locale.getDefault(). That is read on each access of
 * locale, so it tracks later changes to the JVM default; a real tag goes through
 * Locale.forLanguageTag.
 */
enum class UILanguage(private val tag: String) {
    Default(""),
    English("en");

    val locale: Locale
        get() = if (tag.isEmpty()) Locale.getDefault() else Locale.forLanguageTag(tag)
}
