/*
 * Serves as the TabSwitch selection callback. It stores the chosen position, clears the forced
 * flag so SettingsBody stops pinning the left tab, and records a SelfSettings open event.
 */
package compose.views.settings

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.Tab
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.POSITIONS

class SettingsTabSelected(
    private val statisticsManager: StatisticsManager,
    private val selectedTab: MutableState<POSITIONS>,
    private val forced: MutableState<Boolean>
) : (POSITIONS, EventGenerator) -> Unit {

    override operator fun invoke(position: POSITIONS, eventGenerator: EventGenerator) {
        selectedTab.value = position
        forced.value = false
        // This reads back the value just written: LEFT is reported as Settings and every other
        // position as About.
        val name = if (selectedTab.value == POSITIONS.LEFT) Tab.Settings else Tab.About
        statisticsManager.event(
            Counters.UI.SelfSettings,
            EventAction.Open + eventGenerator + name
        )
    }
}
