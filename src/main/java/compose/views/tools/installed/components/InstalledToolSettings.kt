/*
 * Finds the installed tool whose application id and channel both match, then lays out its page:
 * card and links in a horizontally padded column, with the settings below.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.demo.localApplicationManager

import components.layout.View

import compose.components.OtherVersionsLink
import compose.components.ToolLinks

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

/** The page of an installed tool: its card, links and settings (whose rows pad themselves). */
@Composable
fun InstalledToolSettings(idAndChannel: ApplicationIdAndChannel) {
    // collectAsState recomposes the page when the manager's state changes. If no local entry
    // matches both id and channel, the function returns and shows nothing.
    val model = localApplicationManager.current.state.collectAsState().value.local.find {
        it.feedItem.applicationType == idAndChannel.applicationId && it.channelId == idAndChannel.channelId
    } ?: return
    View(contentPaddings = PaddingValues(vertical = APP_VERTICAL_PADDING)) {
        // Only the card and links are padded horizontally here; ToolSettings sits outside this
        // column.
        Column(Modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) {
            ToolCard(model)
            ToolLinks(model.feedItem) { OtherVersionsLink(model.feedItem.applicationType, model.feedItem.name, model.channelId) }
        }
        ToolSettings(model)
    }
}
