/*
 * Builds the project list from the open-history files of the installed tools and publishes it in a
 * StateFlow. refresh runs every two seconds on an IO coroutine and after every settings change,
 * which is why it is synchronized. Each run rereads every file and keeps the newest line per path.
 * It then orders the paths newest first and attaches the favorite and special flags and a default
 * tool from the settings.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry.Project
import com.jetbrains.toolbox.datamodel.OpenItem
import components.ToggleProjectFavoriteAction
import components.SetProjectSpecialAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readLines

/**
 * The projects the installed tools opened, newest first. Each IDE-like tool appends the folders it opens
 * to `projects.txt` in its config folder, one a line: `<epoch seconds> <path>`.
 */
class ProjectsManager(private val applicationManager: ApplicationManager, private val settingsManager: SettingsManager) {
    private val projects = MutableStateFlow(emptyList<ApplicationManagerModelProjectEntry>())
    val state: StateFlow<List<ApplicationManagerModelProjectEntry>> = projects

    init {
        settingsManager.settingsChanged { refresh() }
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                refresh()
                delay(2000)
            }
        }
    }

    @Synchronized
    fun refresh() {
        // Only tools with IDE settings have a folder holding projects.txt. openItems keeps their
        // order, so openItems[index] is the tool that wrote the file.
        val tools = applicationManager.state.value.local.filter { it.settingsModel.intellij != null }
        val openItems = tools.map { OpenItem(it.feedItem.applicationType, it.channelId, it.feedItem.name) }
        val opened = mutableMapOf<String, Triple<Long, Int, OpenItem>>() // time, line, tool
        tools.forEachIndexed { index, tool ->
            val file = Path(tool.settingsModel.intellij!!.dataLocation, "projects.txt")
            if (!file.exists()) return@forEachIndexed
            val lines = file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
            lines.forEachIndexed { i, line ->
                val time = (line.substringBefore(' ').toLongOrNull() ?: return@forEachIndexed) * 1000
                val path = line.substringAfter(' ')
                // With <=, an equal time lets a later line, or a later tool, replace the stored
                // entry.
                if ((opened[path]?.first ?: Long.MIN_VALUE) <= time) opened[path] = Triple(time, i, openItems[index])
            }
        }
        val settings = settingsManager.settings
        val newestFirst = opened.entries.sortedByDescending { it.value.second }.sortedByDescending { it.value.first }
        projects.value = newestFirst.map { (path, last) ->
            val projectSettings = settings.projects[path]
            val chosen = projectSettings?.defaultOpenItem?.let { "${it.applicationId}/${it.channelId}" }
            // The flags use the first key of each action's settingKeys and are false when the
            // project has no settings. A saved default counts only while it matches an installed
            // tool's key; otherwise the tool from the newest line is the default.
            ApplicationManagerModelProjectEntry(
                Project(
                    path, File(path).name, last.first,
                    projectSettings?.special?.get(ToggleProjectFavoriteAction.settingKeys[0]) == true,
                    projectSettings?.special?.get(SetProjectSpecialAction.settingKeys[0]) == true,
                ),
                openItems,
                chosen?.takeIf { key -> openItems.any { it.key == key } } ?: last.third.key,
            )
        }
    }
}
