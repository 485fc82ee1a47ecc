/*
 * Shows a tool version's release notes, with an install footer that is hidden once that build is
 * installed. It reads the application manager's state, picks the remote entry for the application
 * id and the version's channel, and works out install status from any local progress and the
 * entry's installed builds. Installing from the footer reports a mouse install event to the
 * statistics manager.
 */
package compose.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localStatisticsManager

import components.layout.View

import compose.views.tools.available.components.ToolInstallFooter

@Composable
fun WhatsNew(
    toolVersion: ApplicationManagerModelRemoteFeedItem, applicationId: String
) {
    val applicationManager = localApplicationManager.current
    val statisticsManager = localStatisticsManager.current
    val state = applicationManager.state.collectAsState()
    // first throws NoSuchElementException if no remote entry matches both the application id and
    // the channel.
    val entry =
        state.value.remote.first { it.feedItem.applicationType == applicationId && it.feedItem.item.channel == toolVersion.item.channel }
    // Null when matchLocalEntry finds no local entry or that entry has no progress.
    val progress = state.value.matchLocalEntry(entry, toolVersion.build)?.progress
    // True when this build is already installed and no action is in progress
    val isInstalled = remember(progress) {
        mutableStateOf(
            progress == null && toolVersion.build in entry.installedBuilds
        )
    }
    View(
        footerVisible = isInstalled.value.not(),
        footerContent = {
            ToolInstallFooter(
                entry,
                toolVersion,
                onInstallEvent = {
                    statisticsManager.whatsNew(
                        EventAction.Install, EventGenerator.Mouse, toolVersion
                    )
                })
        },
        content = {
            toolVersion.whatsNew?.let {
                // Fully qualified because this composable is also named WhatsNew; nothing is drawn
                // when the version has no release notes.
                compose.components.WhatsNew(it)
            }
        })
}
