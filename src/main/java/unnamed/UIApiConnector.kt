/*
 * Pairs a string notification signal with its slot and tracks window visibility.
 */
package unnamed

import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Slot

class UIApiConnector {

    val showNotification = Signal<String>()

    /**
     * Getter reads showNotification's slot on every access.
     */
    val onShowNotification: Slot<String>
        get() = showNotification.slot

    var isWindowShown: Boolean = false
}
