package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.demo.localApplicationManager

import components.layout.View

import compose.components.OtherVersionsLink
import compose.components.ToolLinks

/** The page of an installed tool: its card, links and settings. */
@Composable
fun InstalledToolSettings(idAndChannel: ApplicationIdAndChannel) {
    val model = localApplicationManager.current.state.collectAsState().value.local.find {
        it.feedItem.applicationType == idAndChannel.applicationId && it.channelId == idAndChannel.channelId
    } ?: return
    View {
        ToolCard(model)
        ToolLinks(model.feedItem) { OtherVersionsLink(model.feedItem.applicationType, model.feedItem.name) }
        ToolSettings(model)
    }
}
