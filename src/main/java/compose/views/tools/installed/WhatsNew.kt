/*
 * Shows a feed item's what's-new text for one application channel, with an update footer for the
 * matching installed tool. The tool comes from the application manager's state, and footer clicks
 * are reported to the statistics manager.
 */
package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import compose.views.tools.installed.components.ToolUpdateFooter
import components.layout.View
import navigation.localNavigator

@Composable
fun WhatsNew(
    item: ApplicationManagerModelRemoteFeedItem, channel: ApplicationIdAndChannel
) {
    val backNavigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    val applicationManager = localApplicationManager.current
    // Collected as state so the screen recomposes and matches the entry again whenever the
    // manager's state changes.
    val source = applicationManager.state.collectAsState()
    val local = source.value.local
    val localEntry = local.firstOrNull {
        it.feedItem.applicationType == channel.applicationId && it.channelId == channel.channelId
    }
    // Fall back to manually added tools when no managed installation matches
    val entry = localEntry ?: source.value.manual.first {
        it.feedItem.applicationType == channel.applicationId && it.channelId == channel.channelId
    }
    // The footer shows only when the entry has a default update, and hasUpdate is false when that
    // update's build equals the item's build. Update also navigates back, while dismiss only
    // records the event.
    View(
        footerVisible = entry.defaultUpdate != null,
        footerContent = {
            ToolUpdateFooter(
                item = entry,
                hasUpdate = item.build != entry.defaultUpdate?.feedItem?.build,
                updateAction = {
                    statisticsManager.toolUpdateClicked(item)
                    backNavigator.back()
                },
                dismissAction = {
                    statisticsManager.toolUpdateDismissed(item)
                }
            )
        },
        content = {
            compose.components.WhatsNew(item.whatsNew!!)
        })
}
