package com.jetbrains.toolbox.demo

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

@Suppress("WeakerAccess")
class ToolboxWindowFocusListener(
    private val windowMode: Boolean,
    private val onWindowShown: () -> Unit,
    private val onWindowHidden: () -> Unit,
) : WindowFocusListener {
    /**
     * Calls [onWindowShown] when the window gains focus in window mode.
     */
    override fun windowGainedFocus(e: WindowEvent) {
        if (windowMode) {
            onWindowShown()
        }
    }

    /**
     * Calls [onWindowHidden] when the window loses focus outside window mode.
     */
    override fun windowLostFocus(e: WindowEvent) {
        if (!windowMode) {
            onWindowHidden()
        }
    }
}
