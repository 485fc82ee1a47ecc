/*
 * Runs the real window on a display to check how tray clicks toggle it. A show with a location
 * hides a visible window, another within reuseWindowTimeoutMillis brings back the same frame, and
 * after the timeout the frame is disposed. A later show without a location then builds a new frame
 * at the last tray location. All reads of AWT state go through onEdt, so they happen on the Swing
 * thread.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.desktop.AppManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.manager.StorageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import javax.swing.SwingUtilities
import unnamed.UIApiConnector

// Needs a display, not headless: the build runs it in an execution of its own (pom.xml)
class ToolboxWindowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val home = System.getProperty("user.home")

    @After
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    /**
     * invokeAndWait blocks until block has run on the Swing thread and rethrows its exception
     * wrapped in InvocationTargetException. The unchecked cast returns the value, null included.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        return result as T
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition itself is evaluated on the Swing thread each round, 50 ms apart, for up to
        // 10 s.
        while (!onEdt(condition)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun trayClicksToggleTheWindowWhichComesBackReusedOrRecreatedInPlace() {
        System.setProperty("user.home", tmp.root.path)
        // A short reuse timeout of 1000 ms keeps the wait for disposal well inside waitUntil's 10
        // s.
        val settings = SettingsManager().apply { updateSettings { it.internal.reuseWindowTimeoutMillis = 1000 } }
        val storage = StorageManager()
        val connector = UIApiConnector()
        val window = toolboxWindow(settings, storage, JBPrivacyPolicy(storage), connector)
        // No tray under Xvfb: the program would end when its last window is disposed
        AppManager.setEvents(null, null, null)
        // The AWT frame of the first open window, or null while none exists.
        val frame = { AppManager.windows.firstOrNull()?.window }
        val trayClick = { window.show(Point(10, 10)) }

        trayClick()
        waitUntil { frame()?.isVisible == true && connector.isWindowShown }
        val first = frame()!!

        trayClick()
        waitUntil { !first.isVisible && !connector.isWindowShown }
        trayClick() // within reuseWindowTimeoutMillis: the same window comes back
        waitUntil { first.isVisible && connector.isWindowShown }
        assertSame(first, frame())

        trayClick()
        // Waits past the 1000 ms timeout until no window is left at all.
        waitUntil { !connector.isWindowShown && AppManager.windows.isEmpty() } // disposed after the timeout
        window.show() // as main and the proposals do: forced, with no location
        waitUntil { frame()?.isVisible == true && connector.isWindowShown }
        assertNotSame(first, frame())
        assertEquals(java.awt.Point(10, 10), onEdt { frame()!!.location }) // where the tray click put it
    }
}
