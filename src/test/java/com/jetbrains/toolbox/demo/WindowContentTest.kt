package com.jetbrains.toolbox.demo

import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.jewel.Cursor
import compose.navigation.Hotkey
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.awt.Component
import java.awt.Frame
import java.awt.event.InputEvent
import java.awt.event.KeyEvent.CHAR_UNDEFINED
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.KeyEvent.VK_COMMA
import java.awt.event.KeyEvent.VK_ESCAPE

class WindowContentTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val shortcuts = mutableListOf<Shortcut>()

    // The window as the content sees it; shortcuts are kept for press()
    private val appWindow = object : ApplicationWindow {
        override val window: Frame get() = error("no frame in a headless test")
        override val handle = 0L
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()
        override fun setCursor(cursor: Cursor, token: Int) {}
        override fun revertCursor(token: Int) {}
        override fun preventWindowFocusLoss(action: () -> Unit) = action()
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit) =
            Shortcut(hotkey, onPreviewEvent, action).also { shortcuts += it }
        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts -= shortcut
        }
    }

    private lateinit var window: ToolboxWindow

    private fun start(accepted: Boolean = true) {
        val dir = tmp.root.toPath()
        val settings = SettingsManager(dir.resolve("settings.json"))
        val storage = StorageManager(dir.resolve("storage.json"))
        val am = ApplicationManager(settings)
        window = ToolboxWindow(
            {}, {}, ThemeManagerImpl(settings), am, ProjectsManager(am, settings), AccountManager(dir),
            UpdateManager(am, settings, dataDir = dir), ApplicationDiskUsage(am), OSIntegrationManager(settings),
            SnackbarManagerImpl(), settings, storage, FeedjetManager(am),
            JBPrivacyPolicy(storage).also { if (accepted) it.accept() },
            ExternalResourceLoader(settings), StatisticsManager(), EnterpriseConfigManager(settings, am)
        )
        rule.setContent { window.create(SaveableStateRegistry(emptyMap()) { true }, Screen.Main, appWindow)() }
    }

    private fun press(key: Int, modifiers: Int = 0) {
        val awtEvent = java.awt.event.KeyEvent(object : Component() {}, KEY_PRESSED, 0, modifiers, key, CHAR_UNDEFINED)
        rule.runOnIdle { shortcuts.first { it.hotkey.matches(KeyEvent(awtEvent)) }.action() }
    }

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun agreementComesFirstAndAcceptLeadsToMain() {
        start(accepted = false)
        waitFor("By choosing Accept")
        assertTrue(shortcuts.isEmpty())
        rule.onNodeWithText("Accept").performClick()
        waitFor("By choosing Accept", shown = false)
        assertTrue(window.jbPrivacyPolicy.isAccepted())
        rule.waitUntil(10_000) { shortcuts.isNotEmpty() }
    }

    @Test
    fun proposalWaitsUntilTheAgreementIsAccepted() {
        start(accepted = false)
        window.configManager.propose(SignedEnterpriseConfig("org.properties", mapOf("ui.theme" to "Dark")))
        waitFor("By choosing Accept")
        rule.onNodeWithText("Accept").performClick()
        waitFor("ui.theme")
    }

    @Test
    fun settingsAreReachedAndLeftWithBackHotkeyAndBackLink() {
        start()
        waitFor("Settings", shown = false)
        press(VK_COMMA, if (OS.isMac()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK)
        waitFor("Settings")
        press(VK_ESCAPE)
        waitFor("Settings", shown = false)
        press(VK_COMMA, if (OS.isMac()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK)
        waitFor("Settings")
        rule.onNodeWithText("Tools").performClick()
        waitFor("Settings", shown = false)
    }

    @Test
    fun snackbarConfirmsOnlyWithItsAction() = runBlocking {
        start()
        val snackbars = window.snackbarManager
        val dismissed = GlobalScope.async { snackbars.showSnackbar(SnackbarInfo.confirmUninstall("Tool A")) }
        waitFor("Tool A")
        rule.onNodeWithContentDescription("Dismiss").performClick()
        assertEquals(false, dismissed.await())
        val confirmed = GlobalScope.async { snackbars.showSnackbar(SnackbarInfo.confirmUninstall("Tool B")) }
        waitFor("Tool B")
        rule.onNodeWithText("Uninstall").performClick()
        assertEquals(true, confirmed.await())
        rule.waitUntil { rule.onAllNodesWithContentDescription("Dismiss").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun modalActionIsShownUntilItFinishes() {
        start()
        window.settingsManager.onModalActionProgress.emit("Moving tools")
        waitFor("Moving tools")
        press(VK_ESCAPE)
        waitFor("Moving tools")
        window.settingsManager.onModalActionFinished.emit(Unit)
        waitFor("Moving tools", shown = false)
    }

    @Test
    fun proposedConfigurationIsShownAndAppliedOnAccept() {
        start()
        val url = "http://127.0.0.1:1/feed.json"
        window.configManager.propose(SignedEnterpriseConfig("org.properties", mapOf("internal.feedUrl" to url)))
        waitFor("internal.feedUrl")
        rule.onNodeWithText(url).assertExists()
        rule.onNodeWithText("Accept").performClick()
        waitFor("internal.feedUrl", shown = false)
        assertEquals(url, window.settingsManager.settings.internal.feedUrl)
    }

    @Test
    fun headerShowsThePlaceholderForItsHiddenLogo() {
        start()
        val images = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image)
        rule.waitUntil(10_000) { rule.onAllNodes(images).fetchSemanticsNodes().isNotEmpty() }
        val logo = rule.onAllNodes(images)[0].captureToImage().toPixelMap()
        assertEquals(Color.Gray, logo[logo.width / 2, logo.height / 2])
    }
}
