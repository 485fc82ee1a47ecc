/*
 * Logs a mouse-triggered open event on the self-settings counter, then navigates to the settings
 * screen, so the event is recorded before navigation begins.
 */
package views

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

internal class OpenSettingsAction(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
) {
    suspend fun run() {
        statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Mouse)
        navigator.navigate(Screen.Settings())
    }
}
