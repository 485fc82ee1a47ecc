package compose.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import compose.views.tools.installed.components.ToolUpdateFooter
import components.layout.View
import navigation.LocalNavigator

@Composable
fun WhatsNew(
    item: ApplicationManagerModelRemoteFeedItem, channel: ApplicationIdAndChannel
) {
    val backNavigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    val source = applicationManager.state.collectAsState()
    val local = source.value.local
    val predicate = local.firstOrNull {
        it.feedItem.applicationType == channel.applicationId && it.channelId == channel.channelId
    }
    // Fall back to manually added tools when no managed installation matches
    val predicate2 = predicate ?: source.value.manual.first {
        it.feedItem.applicationType == channel.applicationId && it.channelId == channel.channelId
    }
    View(
        showForwardButton = predicate2.defaultUpdate != null,
        rightButton = {
            ToolUpdateFooter(
                item = predicate2,
                hasUpdate = item.build != predicate2.defaultUpdate?.feedItem?.build,
                updateAction = {
                    statisticsManager.toolUpdateClicked(item)
                    backNavigator.back()
                },
                dismissAction = {
                    statisticsManager.toolUpdateDismissed(item)
                }
            )
        },
        middle = {
            compose.components.WhatsNew(item.whatsNew!!)
        })
}
