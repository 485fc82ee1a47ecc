/*
 * Click handler for the third-party software entry. Each call records an open event from the mouse
 * with the statistics manager, then navigates to the third-party screen, in that order.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.navigation.Navigator

import navigation.Screen

class ThirdPartySoftwareClick(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator
) : () -> Unit {
    override fun invoke() {
        statisticsManager.event(Counters.UI.ThirdPartySoftware, EventAction.Open + EventGenerator.Mouse)
        navigator.navigate(Screen.ThirdParty)
    }
}
