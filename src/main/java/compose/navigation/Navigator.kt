/*
 * Defines screen navigation: the shown screen as Compose state, the previous screen, and forward,
 * back and tab changes tagged with an analytics event source.
 */
package compose.navigation

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.analytics.EventGenerator

import navigation.Screen

interface Navigator {

    val current: MutableState<Screen>
    val previousScreen: Screen?
    val mainPageTab: Tab

    fun navigate(
        screen: Screen,
        eventGenerator: EventGenerator = EventGenerator.Mouse
    )

    fun back(
        eventGenerator: EventGenerator = EventGenerator.Mouse
    )

    fun changeTab(currentTab: Tab? = null)
}
