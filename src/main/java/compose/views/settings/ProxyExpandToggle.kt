/*
 * Click handler for the proxy settings section that flips its expanded flag. It reports an
 * expand-section event to the statistics manager only when the section opens.
 */
package compose.views.settings

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.manager.StatisticsManager

class ProxyExpandToggle(
    private val proxyExpanded: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager
) : () -> Unit {
    override fun invoke() {
        // This is checked before the flip below, so collapsing sends no event. Reversing the two
        // steps would log collapses instead of expansions.
        if (!proxyExpanded.value) {
            statisticsManager.event(Counters.UI.SelfSettings, EventAction.ExpandSection + EventGenerator.Mouse + EventSection.Proxy)
        }
        proxyExpanded.value = !proxyExpanded.value
    }
}
