/*
 * Adds a Windows tray icon and shows the app's notifications on it.
 */
package unnamed

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer

/**
 * The app's icon in the notification area on Windows, [onClick] running on its click: notifications sent through
 * [UIApiConnector.showNotification] are shown on it ([TrayIconNotifier]; Windows only, nothing elsewhere).
 */
class TrayIcon(connector: UIApiConnector, tip: String, onClick: () -> Unit) {
    /**
     * Null if the native call returns no icon; the notifier passes it on unchanged.
     */
    val trayIconPtr: Pointer? = NativeInteropWin32.addTrayIcon(tip, onClick)

    init {
        val notify = TrayIconNotifier(this)
        connector.onShowNotification { notify(it) }
    }
}
