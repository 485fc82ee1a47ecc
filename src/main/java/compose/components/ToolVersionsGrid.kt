/*
 * Shows every build of one tool on one channel as a row. It reads the remote feed entries from the
 * application manager's state, so the list recomposes whenever that state changes. The first
 * remote entry that matches both the application type and the channel supplies the builds. Each
 * row pairs the build's name and build string with an install footer and a dropdown. Each dropdown
 * item carries its own action lambda, which onItemClick simply invokes.
 */
package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import components.installAvailableTool
import components.layout.View
import compose.components.decorations.SecondaryText
import compose.views.tools.available.components.ToolInstallFooter
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.localNavigator

/** The builds of a tool's [channel] in the feed, newest first, each with its install button and a menu (install, what's new). */
@Composable
fun ToolVersionsGrid(applicationType: String, channel: String = "release") {
    val applicationManager = localApplicationManager.current
    val navigator = localNavigator.current
    val i18n = localI18n.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so every new manager state re-runs this function and picks the
    // entry again.
    val model by applicationManager.state.collectAsState()
    // Only the first match is used. If nothing matches, entry is null and the View below renders
    // no rows.
    val entry = model.remote.firstOrNull { it.feedItem.applicationType == applicationType && it.feedItem.item.channel == channel }
    View {
        entry?.builds?.forEach { build ->
            Row(Modifier.fillMaxWidth().padding(vertical = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(build.nameAndVersion)
                    SecondaryText(build.build)
                }
                // The footer gets the whole entry plus this row's build, with displayVersion off
                // because the left column already shows nameAndVersion.
                Box(Modifier.width(20.unit)) { ToolInstallFooter(entry, build, displayVersion = false) }
                // Each item's value is a () -> Unit, so onItemClick just runs the chosen lambda.
                // Install runs inside scope.launch, so it leaves the click handler at once and is
                // cancelled when this composable leaves composition.
                Dropdown(
                    listOf<DropdownItem<() -> Unit>>(
                        DropdownItem({ scope.launch { installAvailableTool(applicationManager, applicationType, build.build) } }) {
                            Text(i18n.tr("Install"))
                        },
                        DropdownItem({ navigator.navigate(Screen.WhatsNewInTool(build.productCode, build, build.whatsNew)) }) {
                            Text(i18n.tr("What's New"))
                        },
                    ),
                    onItemClick = { it() },
                    indication = MoreIconHoverIndication(),
                    icon = ToolVersionsGridIcons.moreIcon,
                )
            }
        }
    }
}
