/*
 * Suspending helpers for account card actions that hand login, logout and account switching to the
 * account provider; login and logout first record a mouse-triggered analytics event, switching
 * records none.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager

suspend fun loginAccount(statisticsManager: StatisticsManager, jba: JetBrainsAccountProvider) {
    // The event is sent before the provider call, so it is counted even if login later fails or is
    // cancelled.
    statisticsManager.event(Counters.UI.JetBrainsAccount, EventAction.Login + EventGenerator.Mouse)
    jba.login()
}

suspend fun logoutAccount(
    statisticsManager: StatisticsManager,
    jba: JetBrainsAccountProvider,
    activeAccount: JetBrainsAccount
) {
    statisticsManager.event(Counters.UI.JetBrainsAccount, EventAction.Logout + EventGenerator.Mouse)
    // Only the passed account is logged out.
    jba.logout(activeAccount)
}

suspend fun switchAccount(jba: JetBrainsAccountProvider, otherAccount: JetBrainsAccount) {
    jba.switchAccount(otherAccount)
}
