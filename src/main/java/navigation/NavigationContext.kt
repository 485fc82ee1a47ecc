/*
 * Bundles the source and target screens of one navigation with the event generator passed to it.
 */
package navigation

import com.jetbrains.toolbox.analytics.EventGenerator

data class NavigationContext(
    val from: Screen,
    val to: Screen,
    val generator: EventGenerator
)
