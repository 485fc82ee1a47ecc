/*
 * Supports headless Compose tests of the program's window content with its real services.
 * TestWindow implements ApplicationWindow without a frame and records the shortcuts the content
 * registers, so press can trigger them. toolboxWindow builds the services the way ToolboxWindow
 * takes them. Before each test AppTest sets a temporary home and a shell script as the system
 * opener. start then wires the settings, an optional feed server, the storage and the agreement
 * before it sets the content. Subclasses act through semantics nodes, press and the wait helpers,
 * and read opened and the clipboard.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.sun.net.httpserver.HttpServer
import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.jewel.Cursor
import compose.navigation.Hotkey
import feedserver.startFeedServer
import kotlinx.coroutines.runBlocking
import navigation.Screen
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import unnamed.UIApiConnector
import java.awt.Component
import java.awt.Frame
import java.awt.event.InputEvent
import java.awt.event.KeyEvent.CHAR_UNDEFINED
import java.awt.event.KeyEvent.KEY_PRESSED
import java.io.File

/** The window as the content sees it, headless: no frame; shortcuts are kept for [AppTest.press]. */
class TestWindow : ApplicationWindow {
    /**
     * Shortcuts in registration order; press triggers the first whose hotkey matches.
     */
    val shortcuts = mutableListOf<Shortcut>()
    /**
     * Any access throws IllegalStateException through error, so content paths that need a real
     * frame fail loudly.
     */
    override val window: Frame get() = error("no frame in a headless test")
    override val handle = 0L
    override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()
    override fun setCursor(cursor: Cursor, token: Int) {}
    override fun revertCursor(token: Int) {}
    /**
     * Nothing can take the focus away here, so the action simply runs at once.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) = action()
    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit) =
        Shortcut(hotkey, onPreviewEvent, action).also { shortcuts += it }
    /**
     * minusAssign on a list removes one equal occurrence, the first.
     */
    override fun removeShortcut(shortcut: Shortcut) {
        shortcuts -= shortcut
    }
}

/** The services and the window as main wires them; the window tells [connector] when it shows and hides. */
fun toolboxWindow(settings: SettingsManager, storage: StorageManager, agreement: JBPrivacyPolicy, connector: UIApiConnector): ToolboxWindow {
    // One ApplicationManager is shared by the projects, update, disk-usage, feedjet and
    // enterprise-config services, so they all see the same tool state. The first two lambdas set
    // isWindowShown when the window shows and hides.
    val am = ApplicationManager(settings, agreement, connector)
    return ToolboxWindow(
        { connector.isWindowShown = true }, { connector.isWindowShown = false }, ThemeManagerImpl(settings), am,
        ProjectsManager(am, settings), AccountManager(), UpdateManager(am, settings, "1.0"), ApplicationDiskUsage(am),
        OSIntegrationManager(settings), SnackbarManagerImpl(), settings, storage, FeedjetManager(am),
        agreement, ExternalResourceLoader(settings), StatisticsManager(), EnterpriseConfigManager(settings, am)
    )
}

/** The program's window content with its real services in a temporary home, optionally on the stand-in feed. */
abstract class AppTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val home = System.getProperty("user.home")
    /**
     * Non-null only after start was given a feed folder.
     */
    private var server: HttpServer? = null
    val appWindow = TestWindow()
    /**
     * Set by start: apps and settings throw if they are read before it.
     */
    lateinit var window: ToolboxWindow
    val apps: ApplicationManager get() = window.applicationManager
    val settings: SettingsManager get() = window.settingsManager

    /**
     * The opener script appends to this file, one line per call.
     */
    private val openedFile get() = File(tmp.root, "opened.txt")

    /** What the program handed to the system's opener (URLs, files, folders). */
    val opened get() = if (openedFile.exists()) openedFile.readLines() else emptyList()

    /** The content's clipboard: headless there is no system clipboard. */
    val clipboard = object : ClipboardManager {
        // Held in memory only, null until the content copies something.
        private var text: AnnotatedString? = null
        override fun getText() = text
        override fun setText(annotatedString: AnnotatedString) {
            text = annotatedString
        }
    }

    @Before
    fun useTemporaryHome() {
        System.setProperty("user.home", tmp.root.path)
        // The script appends its first argument as a line to opened.txt, so what the program opens
        // is logged instead of launched. Kotlin leaves $1 as written, because a template name
        // cannot start with a digit.
        val opener = File(tmp.root, "opener.sh").apply { writeText("#!/bin/sh\necho \"$1\" >> '${openedFile.path}'\n") }
        // Made executable so it can be run as a program through its #! line.
        opener.setExecutable(true)
        System.setProperty("app.opener", opener.path)
    }

    @After
    fun stopFeed() {
        server?.stop(0)
        System.setProperty("user.home", home)
        // Cleared rather than restored, because useTemporaryHome set it for this test only.
        System.clearProperty("app.opener")
    }

    /** A feed folder holding [entries] (JSON objects) and the stand-in launcher. */
    fun feed(vararg entries: String) = tmp.newFolder().apply {
        // joinToString wraps the entries in brackets with commas: feed(x, y) writes [x,y] and
        // feed() writes [], an empty feed. The launcher script is copied next to it.
        File(this, "feed.json").writeText(entries.joinToString(",", "[", "]"))
        File("stubs/feed/launcher.sh").copyTo(File(this, "launcher.sh"))
    }

    /** A copy of the stand-in feed, to [publish] builds into while the program runs. */
    fun stubFeedCopy() = tmp.newFolder().also { File("stubs/feed").copyRecursively(it, true) }

    /** Adds [entry] (a JSON object) to the feed in [feed]. */
    fun publish(feed: File, entry: String) = File(feed, "feed.json").apply { writeText(readText().trimEnd().removeSuffix("]") + ", $entry]") }

    /** Starts the services and the window content on [screen]; with [feed], lists its tools first. */
    fun start(screen: Screen = Screen.Main, feed: File? = File("stubs/feed"), accepted: Boolean = true) {
        // A new SettingsManager per start. Without a feed no server starts and the feed URL is
        // left as it is. The same storage is given to the agreement and to the window, so
        // acceptance is stored where the window reads it.
        val settings = SettingsManager()
        feed?.let { server = startFeedServer(0, it) }
        server?.let { s -> settings.updateSettings { it.internal.feedUrl = "http://127.0.0.1:${s.address.port}/feed.json" } }
        val storage = StorageManager()
        window = toolboxWindow(settings, storage, JBPrivacyPolicy(storage).also { if (accepted) it.accept() }, UIApiConnector())
        // The feed is loaded up front only with both a feed and acceptance. Without acceptance the
        // window has to start loading on its own after Accept, which the agreement test checks.
        if (feed != null && accepted) runBlocking { apps.checkForUpdates() }
        rule.setContent {
            // The registry restores nothing and accepts every value. create returns the content,
            // which is called here inside the clipboard provider.
            CompositionLocalProvider(LocalClipboardManager provides clipboard) { window.create(SaveableStateRegistry(emptyMap()) { true }, screen, appWindow)() }
        }
    }

    fun install(type: String = "demo-ide", build: String = "231.100") {
        runBlocking { apps.installApplication(type, build) }
        // Done only when the tool reports no progress and its installed build is the one asked for
        // (231.100 by default).
        waitUntil { tool(type)?.progress == null && tool(type)?.feedItem?.build == build }
    }

    /**
     * Local entries come before online ones, so an installed tool is found first. Returns null
     * when the type is listed in neither.
     */
    fun tool(type: String = "demo-ide") = apps.state.value.let { it.local + it.online }.firstOrNull { it.feedItem.applicationType == type }

    /** Presses [key] with Ctrl (Cmd on macOS) when [command], as the window's key handler would. */
    fun press(key: Int, command: Boolean = false) {
        // No modifier without command. With command it is Meta on macOS and Ctrl elsewhere.
        val modifiers = if (!command) 0 else if (OS.isMac()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
        val awtEvent = java.awt.event.KeyEvent(object : Component() {}, KEY_PRESSED, 0, modifiers, key, CHAR_UNDEFINED)
        // Runs on the UI thread once composition is idle. first throws NoSuchElementException when
        // no registered shortcut matches, for instance before the agreement is accepted.
        rule.runOnIdle { appWindow.shortcuts.first { it.hotkey.matches(KeyEvent(awtEvent)) }.action() }
    }

    /**
     * rule.waitUntil throws once 20 s pass without the condition holding.
     */
    fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    fun waitFor(text: String, shown: Boolean = true) =
        waitUntil { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == shown }

    /** Closes the alert once it shows (it comes after a short delay). */
    fun dismissAlert() {
        waitUntil { rule.onAllNodes(hasText("OK")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("OK")).click()
    }

    /** The [n]th node of [matcher] from the end (0: the last). */
    fun fromEnd(matcher: SemanticsMatcher, n: Int = 0) = rule.onAllNodes(matcher).let { it[it.fetchSemanticsNodes().size - 1 - n] }

    // By semantics: with the hidden texts many controls are 0 px wide
    fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)
}
