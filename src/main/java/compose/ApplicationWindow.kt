/*
 * Declares what the app needs from its hosting window: the AWT frame and native handle, a cursor
 * that is set and later reverted by token, a way to act without the window losing focus, default
 * key handlers per event type, and shortcuts that are removed again through the Shortcut that
 * adding returns.
 */
package compose

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import compose.jewel.Cursor
import compose.navigation.Hotkey
import java.awt.Frame

/**
 * The window the content is shown in: its AWT frame and native handle, cursor, focus and keyboard shortcuts.
 */
interface ApplicationWindow {
    val window: Frame
    val handle: Long
    val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean>

    fun setCursor(cursor: Cursor, token: Int)

    fun revertCursor(token: Int)

    fun preventWindowFocusLoss(action: () -> Unit)

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit): Shortcut

    fun removeShortcut(shortcut: Shortcut)
}
