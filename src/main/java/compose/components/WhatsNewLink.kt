/*
 * Renders two clickable "what's new" links in body2 style: one for an installed tool entry and one
 * for an app update. Both read the navigator, i18n and statistics manager from composition locals.
 * They build the label from translation keys in the strings enum. On click, each records an Open
 * event before navigating to the matching what's-new screen.
 */
package compose.components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import navigation.Screen
import navigation.localNavigator

@Composable
fun WhatsNewInToolLink(
    model: ApplicationManagerModelLocalEntryModel,
    source: EventSource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds: Boolean = false
) {
    val navigator = localNavigator.current
    val i18n = localI18n.current

    val manager = localStatisticsManager.current

    val feedItem = model.feedItem
    // When ignoreAvailableUpdate is true the update counts as absent, so the label uses the
    // no-update text and navigation passes the local feedItem with a null message.
    val defaultUpdate = if (ignoreAvailableUpdate) null else model.defaultUpdate?.feedItem

    val remoteFeedItem: ApplicationManagerModelRemoteFeedItem? =
        defaultUpdate?.let { ApplicationManagerModelRemoteFeedItem(it) }

    val text = when {
        remoteFeedItem == null -> i18n.tr(strings.noUpdateLinkText.key)
        // The build number is shown only when the installed and available versions match and
        // distinguishBuilds is set; with distinguishBuilds false, the label instead shows that
        // version, the same one already installed.
        feedItem.version == remoteFeedItem.version && distinguishBuilds ->
            i18n.tra(strings.toolBuildLinkText.key, strings.buildPlaceholder.key to remoteFeedItem.build)

        else -> i18n.tra(strings.toolVersionLinkText.key, strings.versionPlaceholder.key to remoteFeedItem.version)
    }

    Link(
        text = text,
        onClick = {
            val message = remoteFeedItem?.whatsNew
            manager.whatsNew(EventAction.Open, EventGenerator.Mouse, feedItem.version, source)
            navigator.navigate(Screen.WhatsNewInTool(feedItem.productCode, remoteFeedItem ?: feedItem, message, ApplicationIdAndChannel(feedItem.applicationType, model.channelId)))
        },
        style = MaterialTheme.typography.body2
    )
}

@Composable
fun WhatsNewInAppLink(info: UpdateInfo) {
    val navigator = localNavigator.current
    val manager = localStatisticsManager.current
    val i18n = localI18n.current
    val text = i18n.tra(strings.appLinkText.key, strings.appVersionPlaceholder.key to info.version)
    Link(
        text = text,
        onClick = {
            manager.whatsNew(EventAction.Open, EventGenerator.Mouse, info.version, EventSource.ToolboxSettings)
            navigator.navigate(Screen.WhatsNewInApp(info))
        },
        style = MaterialTheme.typography.body2
    )
}

// Translation keys and their placeholder names
private enum class strings(val key: String) {
    /**
     * Text entries are passed to tr or tra, and placeholder entries name the argument substituted
     * into the matching text entry.
     */
    toolVersionLinkText("rr5QMurx/nXnKKhIdOZPrKq7bcKbdY1cwmmd416ESMs="),
    versionPlaceholder(
        "6Dmlu59nsxf55/Zg3dU0Zb+e5hNRiNxd7A78HLZiw4c="
    ),
    buildPlaceholder("ERl4M0WxgN8S7y1aRbwBb86fZVZZSIZZnQ106T95iYo="),
    toolBuildLinkText(
        "vfSY5fT8FUgRhsxDTbmjIqe6fpb0OP24w4woTDSQjI0="
    ),
    appLinkText("yvqJw1jc8jjtXr1KUHPtCnry+Xzpp6M7qmujnnv0Qwg="),
    appVersionPlaceholder("EL644YR599j9vVDUBPzpCZRKaqXqA8PRnp5+8WPApA8="),
    noUpdateLinkText("oWSPTBoGJmvEk7NaLbdqIFHVK1i3ROe3xHji1+QG8ZA="),
}
