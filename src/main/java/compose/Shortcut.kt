/*
 * Bundles a hotkey with its action and whether it is handled on the preview pass of key events;
 * addShortcut returns it and removeShortcut takes it back.
 */
package compose

import compose.navigation.Hotkey

class Shortcut(val hotkey: Hotkey, val onPreviewEvent: Boolean, val action: () -> Unit)
