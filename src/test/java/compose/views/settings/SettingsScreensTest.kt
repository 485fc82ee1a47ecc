package compose.views.settings

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.sun.net.httpserver.HttpServer
import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.appSettings
import compose.jewel.Cursor
import compose.navigation.Hotkey
import compose.views.tools.installed.components.InstalledToolSettings
import feedserver.startFeedServer
import jewel.JewelTheme
import kotlinx.coroutines.runBlocking
import navigation.NavigatorImpl
import navigation.Screen
import navigation.localNavigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import unnamed.DisposableSignalSubscription
import views.ThirdParty
import java.awt.Frame
import java.io.File

/** Settings, About and an installed tool's page, composed with the real services. */
class SettingsScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val home = System.getProperty("user.home")
    private lateinit var settings: SettingsManager
    private lateinit var manager: ApplicationManager
    private lateinit var navigator: NavigatorImpl
    private val snackbars = SnackbarManagerImpl()
    private val snackbarHost = SnackbarHostState()
    private var server: HttpServer? = null
    private val diskUsage by lazy { ApplicationDiskUsage(manager) }

    private val noWindow = object : ApplicationWindow {
        override val window: Frame get() = error("headless")
        override val handle: Long = 0
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()
        override fun setCursor(cursor: Cursor, token: Int) {}
        override fun revertCursor(token: Int) {}
        override fun preventWindowFocusLoss(action: () -> Unit) = action()
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut = error("unused")
        override fun removeShortcut(shortcut: Shortcut) {}
    }

    @Before
    fun setUp() {
        System.setProperty("user.home", folder.root.path)
        settings = SettingsManager(folder.root.toPath().resolve("settings.json"))
        manager = ApplicationManager(settings)
        navigator = NavigatorImpl(Screen.Settings(), StorageManager(folder.root.toPath().resolve("storage.json")))
        snackbars.connect(snackbarHost)
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.setProperty("user.home", home)
    }

    /** The screens of [navigator] with the window's services, as the window content provides them. */
    private fun show(screen: @Composable () -> Unit = { ScreenOf(navigator.current.value) }) = rule.setContent {
        val current = remember { mutableStateOf(settings.settings) }
        DisposableSignalSubscription { settings.settingsChanged.subscribe { current.value = settings.settings } }
        CompositionLocalProvider(
            LocalApplicationWindow provides noWindow,
            localApplicationManager provides manager,
            LocalAccountManager provides remember { AccountManager(folder.root.toPath()) },
            LocalOsIntegration provides remember { OSIntegrationManager(settings) },
            localSettingsManager provides settings,
            LocalDiskUsage provides diskUsage,
            LocalExternalResourceLoader provides remember { ExternalResourceLoader(settings) },
            localI18n provides i18n,
            LocalSnackbarManager provides snackbars,
            localStatisticsManager provides remember { StatisticsManager() },
            localNavigator provides navigator,
            appSettings provides current.value,
        ) { JewelTheme(false, screen) }
    }

    @Composable
    private fun ScreenOf(screen: Screen) = when (screen) {
        is Screen.Settings -> Settings(UpdateInfo(), screen.field)
        Screen.ThirdParty -> ThirdParty()
        Screen.ToolboxRequirements -> ToolboxRequirements()
        else -> {}
    }

    private fun nodes(matcher: SemanticsMatcher) = rule.onAllNodes(matcher)
    private val radios = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
    private val checkboxes = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
    private fun SemanticsNodeInteractionCollection.fromEnd(n: Int) = get(fetchSemanticsNodes().size - 1 - n)
    private fun SemanticsNodeInteractionCollection.last() = fromEnd(0)

    // By semantics: with the hidden texts many controls are 0 px wide
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) { condition() }

    @Test
    fun themeToggleChangesTheThemeAndKeepsIt() {
        show()
        nodes(radios)[if (OS.isLinux()) 1 else 2].click()
        waitFor { settings.settings.ui.theme == Theme.Dark }
        waitFor { SettingsManager(folder.root.toPath().resolve("settings.json")).settings.ui.theme == Theme.Dark } // kept after a restart
    }

    @Test
    fun settingsOpenedForTheProxyShowTheProxySectionOpen() {
        navigator.current.value = Screen.Settings(Fields.Proxy)
        show()
        nodes(radios).last().click()
        waitFor { nodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 } // host, port and user name show
        nodes(hasSetTextAction())[1].performTextInput("proxy.local")
        waitFor { settings.settings.proxy.host == "proxy.local" }
    }

    @Test
    fun shellScriptsFolderIsChosenInTheToolsSection() {
        navigator.current.value = Screen.Settings(Fields.ShellScripts)
        show()
        nodes(checkboxes).last().click()
        waitFor { nodes(hasSetTextAction()).fetchSemanticsNodes().size == 3 } // hotkey, install and shell scripts folders
        val scripts = folder.newFolder("bin").path
        nodes(hasSetTextAction()).last().performTextClearance()
        nodes(hasSetTextAction()).last().performTextInput(scripts)
        rule.waitForIdle()
        nodes(hasClickAction()).fromEnd(2).click() // apply, before reset and the proxy section
        waitFor { settings.settings.shellScripts.location == scripts }
    }

    @Test
    fun requirementsLinkOpensTheRequirements() {
        show()
        nodes(hasClickAction())[1].click() // after the back link
        waitFor { nodes(hasText("Java", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens the About tab (after the back and requirements links and the Settings tab) and clicks its [fromEnd]th clickable from the end. */
    private fun openAboutAndClick(fromEnd: Int) {
        show()
        nodes(hasClickAction())[3].click()
        rule.waitForIdle()
        nodes(hasClickAction()).fromEnd(fromEnd).click()
    }

    @Test
    fun aboutOpensTheLogFile() {
        val opened = File(folder.root, "opened.txt")
        val opener = File(folder.root, "opener.sh").apply {
            writeText("#!/bin/sh\necho \"$1\" >> '${opened.path}'\n")
            setExecutable(true)
        }
        System.setProperty("app.opener", opener.path)
        try {
            openAboutAndClick(fromEnd = 6)
            waitFor { opened.exists() && opened.readText().isNotEmpty() }
            assertEquals(StandardPaths.getLogFile().toString(), opened.readText().trim())
        } finally {
            System.clearProperty("app.opener")
        }
    }

    @Test
    fun thirdPartySoftwareOpensWithoutItsHiddenList() {
        openAboutAndClick(fromEnd = 0)
        waitFor { navigator.current.value == Screen.ThirdParty }
        waitFor { nodes(radios).fetchSemanticsNodes().isEmpty() } // the list shows instead of Settings
    }

    private fun installIde() {
        server = startFeedServer(0, File("stubs/feed"))
        settings.updateSettings { it.internal.feedUrl = "http://127.0.0.1:${server!!.address.port}/feed.json" }
        runBlocking { manager.checkForUpdates(); manager.installApplication("demo-ide", "231.100") }
    }

    private fun installedIdeShown() {
        installIde()
        show { InstalledToolSettings(ApplicationIdAndChannel("demo-ide", "release")) }
    }

    private fun ide() = manager.state.value.local.firstOrNull { it.feedItem.applicationType == "demo-ide" }

    @Test
    fun toolPageChangesHeapAndChannelSettings() {
        installedIdeShown()
        nodes(hasContentDescription("") and hasClickAction()).last().click() // the configuration section
        rule.waitForIdle()
        rule.onNode(hasContentDescription("-Xmx")).performTextClearance()
        rule.onNode(hasContentDescription("-Xmx")).performTextInput("2048")
        waitFor { ide()?.settingsModel?.intellij?.xmx == "2048m" }
        nodes(checkboxes)[1].click()
        waitFor { ide()?.settings?.autoUpdate == true }
    }

    @Test
    fun downloadCacheIsCleanedFromTheToolsSection() {
        installIde()
        waitFor { diskUsage.diskUsage.value.downloadCacheBytes > 0 }
        navigator.current.value = Screen.Settings(Fields.ShellScripts)
        show()
        nodes(hasClickAction()).fromEnd(2).click() // the cache's link, before the shell scripts box and the proxy section
        waitFor { diskUsage.diskUsage.value.downloadCacheBytes == 0L }
        assertTrue(!manager.downloadCache.exists())
    }

    @Test
    fun toolIsUninstalledOnlyAfterTheSnackbarConfirms() {
        installedIdeShown()
        nodes(hasClickAction()).last().assertWidthIsAtLeast(1.dp).click() // the uninstall text, clickable though blank
        waitFor { snackbarHost.currentSnackbarData != null }
        assertTrue(ide() != null)
        snackbarHost.currentSnackbarData!!.performAction()
        waitFor { ide() == null }
    }

    @Test
    fun startAtLoginAndAutomaticUpdatesAreToldApartByTheirLabels() {
        show()
        rule.onNode(hasText("Install updates automatically")).click()
        waitFor { settings.settings.update.installAutomatically }
        assertTrue(!settings.settings.autostart)
    }

    @Test
    fun toolPageShellScriptsLinkAsksToOpenSettingsAtThatField() {
        installedIdeShown()
        val asked = mutableListOf<Screen>()
        settings.onOpenSettings.subscribe { asked += it } // the window navigates to it
        nodes(hasContentDescription("") and hasClickAction()).last().click() // the configuration section
        rule.waitForIdle()
        nodes(hasClickAction()).fromEnd(1).click() // the shell scripts link, before the uninstall text
        waitFor { asked.singleOrNull()?.id == Screen.Settings(Fields.ShellScripts).id }
    }
}
