package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationSettingsModel
import com.jetbrains.toolbox.datamodel.MajorVersionFilter
import com.jetbrains.toolbox.datamodel.QualityFilter
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolFilter
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localFeedjetManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localProjectsManager
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localStorageManager
import com.jetbrains.toolbox.demo.localUpdateManager
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.ApplicationWindow
import compose.Shortcut
import compose.appSettings
import compose.components.ToolVersionsGrid
import compose.jewel.Cursor
import compose.jewel.SimpleHtmlView
import compose.navigation.Hotkey
import compose.views.ProposeInstall
import compose.views.tools.available.WhatsNew
import compose.views.tools.installed.WhatsNew as InstalledWhatsNew
import kotlinx.coroutines.runBlocking
import feedserver.startFeedServer
import navigation.NavigatorImpl
import navigation.Screen
import navigation.localNavigator
import org.junit.After
import views.Main
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.ServerSocket

class MainScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var home: String
    private lateinit var settingsManager: SettingsManager
    private lateinit var storageManager: StorageManager
    private var server: HttpServer? = null
    private val applicationManager by lazy { ApplicationManager(settingsManager) }
    private val navigator by lazy { NavigatorImpl(Screen.Main, storageManager) }
    private val updateManager by lazy { UpdateManager(applicationManager, settingsManager) }
    private val asked = mutableListOf<SnackbarInfo>()

    @Before
    fun setUp() {
        home = System.getProperty("user.home")
        System.setProperty("user.home", tmp.root.path)
        settingsManager = SettingsManager(tmp.root.toPath().resolve("settings.json"))
        storageManager = StorageManager(tmp.root.toPath().resolve("storage.json"))
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.setProperty("user.home", home)
    }

    /** Points the settings at the stand-in feed and waits until its tools are listed. */
    private fun withFeed(): ApplicationManager {
        val port = ServerSocket(0).use { it.localPort }
        server = startFeedServer(port, File("stubs/feed"))
        settingsManager.updateSettings { it.internal.feedUrl = "http://127.0.0.1:$port/feed.json" }
        compose.waitUntil(10_000) { applicationManager.state.value.remote.isNotEmpty() }
        return applicationManager
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent {
        CompositionLocalProvider(
            localI18n provides i18n,
            localSettingsManager provides settingsManager,
            localStorageManager provides storageManager,
            localApplicationManager provides applicationManager,
            localFeedjetManager provides FeedjetManager(applicationManager),
            localStatisticsManager provides StatisticsManager(),
            LocalOsIntegration provides OSIntegrationManager(settingsManager),
            LocalExternalResourceLoader provides ExternalResourceLoader(settingsManager),
            LocalSnackbarManager provides object : SnackbarManager {
                override suspend fun showSnackbar(info: SnackbarInfo): Boolean? = null.also { asked += info }
            },
            LocalApplicationWindow provides window,
            localProjectsManager provides ProjectsManager(applicationManager, settingsManager),
            localUpdateManager provides updateManager,
            LocalAccountManager provides AccountManager(tmp.root.toPath()),
            localNavigator provides navigator,
            appSettings provides settingsManager.settings,
            content = content,
        )
    }

    private fun entry(name: String, update: Boolean = false) = ApplicationManagerModelLocalEntryModel(
        ApplicationManagerModelRemoteFeedItem(RemoteFeedItem(name.lowercase(), name = name, version = "1.0", build = "1")),
        "release", "/$name", "/$name", null, ApplicationSettingsModel(),
        ToolFilter(QualityFilter(emptyList()), MajorVersionFilter(false)),
        if (update) ToolOpenItem(RemoteFeedItem(name.lowercase(), build = "2")) else null,
    )

    private val model = ModelJson(
        local = listOf(entry("Alpha", update = true), entry("Beta")),
        manual = listOf(entry("Manual")),
        online = listOf(entry("Online")),
        remote = listOf(ApplicationManagerModelRemoteEntryModel(entry("Gamma").feedItem, emptyList(), emptyList())),
    )

    @Test
    fun toolsTabShowsTheFourSectionsWithCounts() {
        show { Main(model, updateManager.status.value) }
        listOf("Alpha", "Beta", "Manual", "Online", "Gamma", "Manually installed (1)", "Available (1)", " (1)", "1")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun searchFiltersToolsAndProjects() {
        val project = { path: String ->
            ApplicationManagerModelProjectEntry(ApplicationManagerModelProjectEntry.Project(path, File(path).name, 0, false, false), emptyList(), null)
        }
        show {
            Main(model, updateManager.status.value)
            ProjectsList(listOf(project("/work/shop"), project("/work/blog")), "sho")
        }
        compose.onNode(hasSetTextAction()).performTextInput("alp")
        compose.onNodeWithText("Alpha").assertExists()
        compose.onNodeWithText("Beta").assertDoesNotExist()
        compose.onNodeWithText("Gamma").assertDoesNotExist()
        compose.onNodeWithText("shop").assertExists()
        compose.onNodeWithText("blog").assertDoesNotExist()
    }

    @Test
    fun rowMenuUninstallAsksForConfirmation() {
        show { ToolsList(ModelJson(local = listOf(entry("Alpha"))), "") }
        compose.onAllNodes(hasClickAction() and hasContentDescription("")).let {
            it[it.fetchSemanticsNodes().size - 1].performClick()
        }
        compose.onNodeWithText("Uninstall").performClick()
        compose.waitUntil(5_000) { asked.isNotEmpty() }
        assertEquals(SnackbarInfo.confirmUninstall("Alpha").message, asked.single().message)
    }

    @Test
    fun versionsScreenInstallsAnOlderBuild() {
        val builds = withFeed().state.value.remote.first { it.feedItem.applicationType == "demo-ide" }.builds
        val older = builds.indexOfFirst { it.build == "231.100" }
        show { ToolVersionsGrid("demo-ide") }
        compose.onAllNodes(hasClickAction() and hasContentDescription("")).let {
            it[it.fetchSemanticsNodes().size - builds.size + older].performClick()
        }
        compose.onNodeWithText("Install").performClick()
        compose.waitUntil(20_000) { applicationManager.state.value.local.any { it.feedItem.build == "231.100" && it.progress == null } }
    }

    @Test
    fun versionsScreenListsTheToolsChannel() {
        withFeed()
        show { ToolVersionsGrid("demo-ide", "eap") }
        compose.onNodeWithText("241.50").assertExists()
        compose.onNodeWithText("232.200").assertDoesNotExist()
    }

    @Test
    fun toolWhatsNewShowsItsText() {
        val item = withFeed().state.value.remote.first { it.feedItem.applicationType == "demo-ide" }.builds.first { it.build == "231.100" }
        show { WhatsNew(item, "demo-ide") }
        compose.onNodeWithText("First release.").assertExists()
    }

    @Test
    fun installedToolWhatsNewFooterUpdatesTheTool() {
        val am = withFeed()
        runBlocking { am.installApplication("demo-ide", "231.100") }
        val tool = am.state.value.local.first { it.feedItem.applicationType == "demo-ide" }
        val update = ApplicationManagerModelRemoteFeedItem(tool.defaultUpdate!!.feedItem)
        show { InstalledWhatsNew(update, ApplicationIdAndChannel("demo-ide", tool.channelId)) }
        compose.onNodeWithText("Faster start.").assertExists()
        compose.onNodeWithText("Update").performClick()
        compose.waitUntil(20_000) { am.state.value.local.any { it.feedItem.build == "232.200" && it.progress == null } }
    }

    @Test
    fun simpleHtmlViewRendersTheText() {
        show { SimpleHtmlView("<h1>Title</h1><p>Some <b>bold</b> text</p><ul><li>one</li></ul>") }
        compose.onNodeWithText("Title").assertExists()
        compose.onNodeWithText("Some bold text").assertExists()
        compose.onNodeWithText("one", substring = true).assertExists()
    }

    @Test
    fun proposeInstallInstallsOrCancels() {
        val item = withFeed().state.value.remote.first { it.feedItem.applicationType == "demo-cli" }.feedItem.item
        navigator.navigate(Screen.Settings())
        navigator.navigate(Screen.ProposeInstall(item))
        show { ProposeInstall(item) }
        val buttons = compose.onAllNodes(hasClickAction())
        buttons[1].performClick()
        compose.waitForIdle()
        assertEquals(Screen.Settings().id, navigator.current.value.id)
        navigator.navigate(Screen.ProposeInstall(item))
        compose.waitForIdle()
        buttons[0].performClick()
        compose.waitUntil(20_000) { applicationManager.state.value.local.any { it.feedItem.build == item.build && it.progress == null } }
        assertEquals(Screen.Main, navigator.current.value)
    }

    /** The Tools list of the feed's model, with removals confirmed; [filter] leaves the rows of one tool. */
    private fun showTools(filter: String) = show {
        CompositionLocalProvider(LocalSnackbarManager provides object : SnackbarManager {
            override suspend fun showSnackbar(info: SnackbarInfo) = true
        }) { ToolsList(applicationManager.state.collectAsState().value, filter) }
    }

    private fun chooseInRowMenu(item: String) {
        compose.onAllNodes(hasClickAction() and hasContentDescription("") and !hasText("", substring = true))[0].performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun handUnpackedToolOpensFromItsRowAndUninstalls() {
        val am = withFeed()
        val dir = File(StandardPaths.getAppLocalDataLocation(), "my-cli")
        runBlocking { am.unpackPackage(am.downloadPackage(am.loadFeed().first { it.build == "1.0.10" }), dir); am.checkForUpdates() }
        showTools("Demo CLI")
        compose.onNodeWithText("Manually installed (1)").assertExists()
        compose.onAllNodesWithText("Demo CLI")[0].performClick()
        compose.waitUntil(5_000) { File(dir, "started.log").exists() }
        chooseInRowMenu("Remove")
        compose.waitUntil(5_000) { !dir.exists() && am.state.value.manual.isEmpty() }
    }

    @Test
    fun subEntryInTheRowMenuStartsItsLauncher() {
        runBlocking { withFeed().installApplication("demo-ide", "232.200") }
        showTools("Demo IDE")
        chooseInRowMenu("Demo IDE Profiler")
        val log = File(applicationManager.state.value.local.single().fullPath, "started.log")
        compose.waitUntil(5_000) { log.exists() && log.readText().contains("profiler.sh") }
    }

    @Test
    fun onlineFeedEntryIsAddedAndRemoved() {
        withFeed()
        showTools("Demo Online")
        compose.onNodeWithText("Install").performClick()
        compose.waitUntil(5_000) { applicationManager.state.value.online.isNotEmpty() }
        chooseInRowMenu("Remove")
        compose.waitUntil(5_000) { applicationManager.state.value.online.isEmpty() }
    }

    private val window = object : ApplicationWindow {
        override val window get() = throw UnsupportedOperationException()
        override val handle = 0L
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()
        override fun setCursor(cursor: Cursor, token: Int) {}
        override fun revertCursor(token: Int) {}
        override fun preventWindowFocusLoss(action: () -> Unit) = action()
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit) = Shortcut(hotkey, onPreviewEvent, action)
        override fun removeShortcut(shortcut: Shortcut) {}
    }
}
