/*
 * Click handler for the tools settings section that flips its expanded flag. It reports an
 * expand-section event to the statistics manager only when the section opens.
 */
package compose.views.settings

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.manager.StatisticsManager

class ToolsExpandToggle(
    private val toolsExpanded: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager
) : () -> Unit {
    override fun invoke() {
        // The old value is read before the flip, so only collapsed-to-expanded transitions are
        // logged.
        if (!toolsExpanded.value) {
            statisticsManager.event(Counters.UI.SelfSettings, EventAction.ExpandSection + EventGenerator.Mouse + EventSection.Tools)
        }
        toolsExpanded.value = !toolsExpanded.value
    }
}
