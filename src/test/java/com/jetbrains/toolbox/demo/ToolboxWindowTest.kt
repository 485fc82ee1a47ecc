package com.jetbrains.toolbox.demo

import androidx.compose.desktop.AppManager
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.SnackbarManagerImpl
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

    private fun <T> onEdt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        return result as T
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!onEdt(condition)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun trayClicksToggleTheWindowWhichComesBackReusedOrRecreatedInPlace() {
        System.setProperty("user.home", tmp.root.path)
        val settingsManager = SettingsManager()
        settingsManager.updateSettings { it.internal.reuseWindowTimeoutMillis = 1000 }
        val storageManager = StorageManager()
        val connector = UIApiConnector()
        val jbPrivacyPolicy = JBPrivacyPolicy(storageManager)
        val applicationManager = ApplicationManager(settingsManager, jbPrivacyPolicy, connector)
        val window = ToolboxWindow(
            { connector.isWindowShown = true }, { connector.isWindowShown = false },
            ThemeManagerImpl(settingsManager), applicationManager, ProjectsManager(applicationManager, settingsManager),
            AccountManager(), UpdateManager(applicationManager, settingsManager), ApplicationDiskUsage(applicationManager),
            OSIntegrationManager(settingsManager), SnackbarManagerImpl(), settingsManager, storageManager,
            FeedjetManager(applicationManager), jbPrivacyPolicy, ExternalResourceLoader(settingsManager),
            StatisticsManager(), EnterpriseConfigManager(settingsManager, applicationManager)
        )
        // No tray under Xvfb: the program would end when its last window is disposed
        AppManager.setEvents(null, null, null)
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
        waitUntil { !connector.isWindowShown && AppManager.windows.isEmpty() } // disposed after the timeout
        window.show() // as main and the proposals do: forced, with no location
        waitUntil { frame()?.isVisible == true && connector.isWindowShown }
        assertNotSame(first, frame())
        assertEquals(java.awt.Point(10, 10), onEdt { frame()!!.location }) // where the tray click put it
    }
}
