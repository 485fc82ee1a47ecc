/*
 * UI-facing models of the tools: an installed channel wraps its feed build with its paths,
 * settings, filters and an optional running action, and a feed tool lists its builds.
 * ModelJson.matchLocalEntry reads the running action's build before the installed one.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress
import java.io.File

data class ApplicationIdAndChannel(val applicationId: String = "", val channelId: String = "")

/** One installed tool channel. */
data class ApplicationManagerModelLocalEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val channelId: String,
    val fullPath: String,
    val displayPath: String,
    val settings: ChannelSettings?,
    val settingsModel: ApplicationSettingsModel,
    val filter: ToolFilter,
    val defaultUpdate: ToolOpenItem?,
    val customItems: Map<String, ToolOpenItem> = emptyMap(),
    val progress: ActionProgress? = null,
)

/**
 * Only tools with IntelliJ settings have a logs folder, the log subfolder of their data location;
 * for the rest this is null. This is the folder locateToolLogFile checks.
 */
val ApplicationManagerModelLocalEntryModel.logsDirectory: String?
    get() = settingsModel.intellij?.let { File(it.dataLocation, "log").path }

/** A tool of the feed, with its newest build first in [builds]. */
class ApplicationManagerModelRemoteEntryModel(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val installedBuilds: Collection<String>,
    val builds: List<ApplicationManagerModelRemoteFeedItem>,
)

data class ToolOpenItem(val feedItem: RemoteFeedItem)

data class ApplicationSettingsModel(val intellij: IntelliJModel? = null)

data class IntelliJModel(val xmx: String? = null, val defaultXmx: String = "", val dataLocation: String = "")

data class ChannelSettings(
    val autoUpdate: Boolean = false,
    val installAutomatically: Boolean = false,
    val filter: ChannelFilter = ChannelFilter(),
    val customName: String? = null,
    val runAsAdmin: Boolean = false,
    val logLevel: String? = null,
)

/** [appQuality] is the highest [QualityItem.order] offered; [majorVersion] keeps updates on that major version. */
data class ChannelFilter(val appQuality: Int? = null, val majorVersion: MajorVersion? = null)

data class ToolFilter(val quality: QualityFilter, val majorVersion: MajorVersionFilter)

data class QualityFilter(val levels: List<QualityLevel>)

/**
 * One selectable quality in a tool's filter.
 */
data class QualityLevel(val item: QualityItem, val selected: Boolean) {
    /**
     * Exposes the quality's order so a level compares directly with ChannelFilter.appQuality.
     */
    val appQuality get() = item.order
}

data class MajorVersionFilter(val selected: Boolean)
