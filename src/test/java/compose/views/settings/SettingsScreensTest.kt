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
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
import com.jetbrains.toolbox.datamodel.ProxyType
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
            LocalAccountManager provides AccountManager(folder.root.toPath()),
            LocalOsIntegration provides OSIntegrationManager(settings),
            localSettingsManager provides settings,
            LocalDiskUsage provides ApplicationDiskUsage(manager),
            LocalExternalResourceLoader provides ExternalResourceLoader(settings),
            localI18n provides i18n,
            LocalSnackbarManager provides snackbars,
            localStatisticsManager provides StatisticsManager(),
            localNavigator provides navigator,
            appSettings provides current.value,
        ) { JewelTheme(false, screen) }
    }

    @Composable
    private fun ScreenOf(screen: Screen) = when (screen) {
        is Screen.Settings -> Settings(UpdateInfo(), screen.field)
        Screen.ThirdParty -> ThirdParty()
        else -> {}
    }

    private fun nodes(matcher: SemanticsMatcher) = rule.onAllNodes(matcher)
    private val radios = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
    private val checkboxes = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
    private fun SemanticsNodeInteractionCollection.last() = get(fetchSemanticsNodes().size - 1)

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5000) { condition() }

    @Test
    fun themeToggleChangesTheThemeAndKeepsIt() {
        show()
        println(rule.onRoot().printToString(99))
        nodes(radios)[if (OS.isLinux()) 1 else 2].performClick()
        waitFor { settings.settings.ui.theme == Theme.Dark }
        assertEquals(Theme.Dark, SettingsManager(folder.root.toPath().resolve("settings.json")).settings.ui.theme)
    }

    @Test
    fun settingsOpenedForTheProxyShowTheProxySectionOpen() {
        navigator.current.value = Screen.Settings(Fields.Proxy)
        show()
        nodes(radios).last().performClick()
        waitFor { settings.settings.proxy.type == ProxyType.Manual }
        rule.waitForIdle()
        nodes(hasSetTextAction())[1].performTextInput("proxy.local")
        waitFor { settings.settings.proxy.host == "proxy.local" }
    }

    @Test
    fun shellScriptsFolderIsChosenInTheToolsSection() {
        navigator.current.value = Screen.Settings(Fields.ShellScripts)
        show()
        nodes(checkboxes).last().performClick()
        waitFor { settings.settings.shellScripts.enabled }
        rule.waitForIdle()
        val scripts = folder.newFolder("bin").path
        nodes(hasSetTextAction()).last().performTextClearance()
        nodes(hasSetTextAction()).last().performTextInput(scripts)
        nodes(hasSetTextAction())[0].performClick()
        waitFor { settings.settings.shellScripts.location == scripts }
    }

    /** Clicks the About tab and its [index]th clickable from the end. */
    private fun openAboutAndClick(fromEnd: Int) {
        show()
        nodes(hasClickAction())[2].performClick()
        rule.waitForIdle()
        val clickables = nodes(hasClickAction())
        clickables[clickables.fetchSemanticsNodes().size - 1 - fromEnd].performSemanticsAction(SemanticsActions.OnClick)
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
        rule.waitForIdle()
    }

    private fun installedIdeShown(): ApplicationIdAndChannel {
        server = startFeedServer(0, File("stubs/feed"))
        settings.updateSettings { it.internal.feedUrl = "http://127.0.0.1:${server!!.address.port}/feed.json" }
        runBlocking { manager.checkForUpdates(); manager.installApplication("demo-ide", "231.100") }
        val id = ApplicationIdAndChannel("demo-ide", "release")
        show { InstalledToolSettings(id) }
        return id
    }

    private fun ide() = manager.state.value.local.firstOrNull { it.feedItem.applicationType == "demo-ide" }

    @Test
    fun toolPageChangesChannelSettingsAndHeap() {
        installedIdeShown()
        nodes(checkboxes)[1].performClick()
        waitFor { ide()?.settings?.autoUpdate == true }
        rule.onNode(hasContentDescription("") and hasClickAction()).performClick() // the configuration section
        rule.waitForIdle()
        rule.onNode(hasContentDescription("-Xmx")).performTextClearance()
        rule.onNode(hasContentDescription("-Xmx")).performTextInput("1024")
        waitFor { ide()?.settingsModel?.intellij?.xmx == "1024m" }
    }

    @Test
    fun toolIsUninstalledOnlyAfterTheSnackbarConfirms() {
        installedIdeShown()
        nodes(hasClickAction()).last().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { snackbarHost.currentSnackbarData != null }
        assertTrue(ide() != null)
        snackbarHost.currentSnackbarData!!.performAction()
        waitFor { ide() == null }
    }
}
