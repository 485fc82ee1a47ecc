/*
 * Small pieces the window uses: what happens when no window is left, quitting, the back action, a
 * locale-aware date formatter and a suspending wrapper for the update check.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.analytics.EventGenerator
import compose.ApplicationWindow
import compose.navigation.Navigator
import navigation.Screen
import java.awt.SystemTray
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.system.exitProcess

// With a tray icon the program lives on when its window is closed; without one it ends.
internal val onWindowsEmpty: () -> Unit = {
    if (!SystemTray.isSupported()) {
        exitProcess(0)
    }
}

/**
 * Ends the process at once, whether or not a tray icon exists.
 */
internal val quitAppAction: () -> Unit = { exitProcess(0) }

// Dates and times as the system's locale writes them
internal val environmentDataFormatter: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())

/**
 * Back goes to the previous screen; on the main screen it hides the popup window. The agreement and a running
 * modal action cannot be left this way.
 */
internal fun navigateBackAction(
    navigator: Navigator,
    toolboxWindow: ToolboxWindow,
    window: ApplicationWindow
): () -> Unit = {
    when (navigator.current.value) {
        // On Main, back acts only in popup mode (windowMode false) while the window is visible,
        // and then calls show(Point.zero). In window mode it does nothing on Main.
        Screen.Main -> if (!toolboxWindow.settingsManager.settings.ui.windowMode && window.window.isVisible) toolboxWindow.show(Point.zero)
        // These two are skipped so the back hotkey can neither leave the agreement nor abandon a
        // running modal action.
        Screen.EndUserAgreement, is Screen.ModalAction -> {}
        else -> navigator.back(EventGenerator.Hotkey)
    }
}

/**
 * Suspends until applicationManager.checkForUpdates returns, so it must be called from a
 * coroutine.
 */
internal suspend fun runUpdateCheck(applicationManager: ApplicationManager) {
    applicationManager.checkForUpdates()
}
