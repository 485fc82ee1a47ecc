/*
 * Defines the app's keyboard shortcuts as Hotkey values built from AWT virtual key codes. All of
 * them except Back pair a key with the primary modifier, which is Command on macOS and Control
 * elsewhere.
 */
package compose.navigation

import com.jetbrains.toolbox.OS
import java.awt.event.KeyEvent.VK_COMMA
import java.awt.event.KeyEvent.VK_CONTROL
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_F
import java.awt.event.KeyEvent.VK_META
import java.awt.event.KeyEvent.VK_P
import java.awt.event.KeyEvent.VK_Q
import java.awt.event.KeyEvent.VK_R
import java.awt.event.KeyEvent.VK_T
import java.awt.event.KeyEvent.VK_U

// Command on macOS, Control elsewhere
private val primaryModifier = if (OS.isMac()) VK_META else VK_CONTROL

/**
 * Escape alone, with no modifier.
 */
val navigateBack = Hotkey(VK_ESCAPE)
val NavigateToSettings = Hotkey(primaryModifier, VK_COMMA)
val CheckForUpdates = Hotkey(primaryModifier, VK_R)
val QuitApp = Hotkey(primaryModifier, VK_Q)
val changeTabToTools = Hotkey(primaryModifier, VK_T)
val changeTabToProjects = Hotkey(primaryModifier, VK_P)
val updateToolbox = Hotkey(primaryModifier, VK_U)
val search = Hotkey(primaryModifier, VK_F)
