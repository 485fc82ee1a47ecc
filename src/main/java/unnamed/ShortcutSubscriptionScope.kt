package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import compose.ApplicationWindow
import compose.Shortcut
import compose.navigation.Hotkey

class ShortcutSubscriptionScope(private val shortcuts: MutableList<Shortcut>, private val window: ApplicationWindow) {
	/**
	 * Universal method that starts listening for the shortcuts
	 *
	 * @param onPreviewEvent True if you want to handle shortcut on preview phase
	 * @param key key event
	 * @param action method that executes upon matching key event
	 */
	fun addShortcut(key: Key, onPreviewEvent: Boolean = true, action: () -> Unit) {
		shortcuts += window.addShortcut(
			hotkey = Hotkey(nativeKeyCode = key.nativeKeyCode),
			onPreviewEvent = onPreviewEvent,
			action = action
		)
	}


	/**
	 * Universal method that starts listening for the shortcuts
	 *
	 * @param onPreviewEvent True if you want to handle shortcut on preview phase
	 * @param hotkey hotkey to listen for
	 * @param action method that executes upon matching key event
	 */
	fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit) {
		val shortcut = window.addShortcut(
			hotkey = hotkey,
			onPreviewEvent = onPreviewEvent,
			action = action
		)
		shortcuts += shortcut
	}
}
