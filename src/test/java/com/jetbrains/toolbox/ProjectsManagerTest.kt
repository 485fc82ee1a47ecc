/*
 * Tests ProjectsManager on top of a real ApplicationManager. Two channels of demo-ide are
 * installed from the feed server, two temporary folders are opened with the release channel, and
 * the list is read from ProjectsManager.state. ServiceTestBase gives each test a temporary home
 * and a running feed server. The persistence tests build a second ProjectsManager on a new
 * SettingsManager to show that the open-with choice and the favorite mark were written to disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.sun.net.httpserver.HttpServer
import components.ProjectFavoriteUpdate
import components.ProjectMenuSettingsUpdate
import components.openProject
import feedserver.startFeedServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import unnamed.UIApiConnector
import java.io.File

/** Temp home with the stand-in feed; shared by the service tests. */
abstract class ServiceTestBase {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Set by startFeed before each test; the URL in settings() reads its port.
     */
    lateinit var server: HttpServer
    /**
     * Captured when the instance is built, before startFeed changes the property, so stopFeed can
     * restore it.
     */
    private val home = System.getProperty("user.home")

    @Before
    fun startFeed() {
        System.setProperty("user.home", tmp.root.path)
        server = startFeedServer(0, File("stubs/feed"))
    }

    @After
    fun stopFeed() {
        server.stop(0)
        System.setProperty("user.home", home)
    }

    /**
     * A new SettingsManager at its default location, pointed at this test's server.
     */
    fun settings() = SettingsManager().apply {
        updateSettings { it.internal.feedUrl = "http://127.0.0.1:${server.address.port}/feed.json" }
    }

    /**
     * Checks every 50 ms and throws IllegalStateException through check once 10 s have passed, so
     * a timeout fails the test here.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }
}

class ProjectsManagerTest : ServiceTestBase() {
    private lateinit var settingsManager: SettingsManager
    private lateinit var apps: ApplicationManager
    private lateinit var a: String
    private lateinit var b: String

    /** Installs two channels of the stand-in IDE and opens folder a, then b, with the release one. */
    private fun projects(): ProjectsManager = runBlocking {
        settingsManager = settings()
        apps = ApplicationManager(settingsManager, JBPrivacyPolicy(StorageManager()).apply { accept() }, UIApiConnector())
        apps.installApplication("demo-ide", "232.200")
        apps.installApplication("demo-ide", "241.50")
        // A null alert means both installs succeeded before any project is opened.
        assertEquals(null, apps.state.value.alert)
        a = tmp.newFolder("a").path
        b = tmp.newFolder("b").path
        val projects = ProjectsManager(apps, settingsManager)
        apps.activateApplication("demo-ide", "release", null, a)
        waitFor { projects.refresh(); projects.state.value.size == 1 }
        apps.activateApplication("demo-ide", "release", null, b)
        waitFor { projects.refresh(); projects.state.value.size == 2 }
        projects
    }

    /**
     * Throws unless exactly one entry has this path.
     */
    private fun ProjectsManager.entry(path: String) = state.value.single { it.project.fullPath == path }

    /**
     * Reads the settings anew from disk, so only what was saved shows up. It shares apps, so the
     * installed IDEs are the same.
     */
    private fun reloaded(): ProjectsManager = ProjectsManager(apps, SettingsManager()).apply { refresh() }

    @Test
    fun listsProjectsNewestFirst() {
        val projects = projects()
        assertEquals(listOf(b, a), projects.state.value.map { it.project.fullPath })
        val entry: ApplicationManagerModelProjectEntry = projects.entry(a)
        assertEquals("a", entry.project.name)
        assertEquals(listOf("demo-ide/release", "demo-ide/eap"), entry.openItems.map { it.key })
        assertEquals("demo-ide/release", entry.defaultOpenItemKey)
    }

    @Test
    fun openWithChoicePersists() = runBlocking {
        val projects = projects()
        val eap = projects.entry(a).openItems.single { it.channelId == "eap" }
        ProjectMenuSettingsUpdate(settingsManager, eap, projects.entry(a)).run()
        val entry = reloaded().entry(a)
        assertEquals(eap.key, entry.defaultOpenItemKey)
        openProject(apps, entry)
        val opened = File(tmp.root, ".local/share/devtools-manager/config/demo-ide-eap/projects.txt")
        waitFor { opened.isFile && opened.readText().contains(a) }
    }

    @Test
    fun favoriteMarkPersists() = runBlocking {
        val projects = projects()
        // The runBlocking scope is passed in as the scope the update runs in.
        ProjectFavoriteUpdate(settingsManager, projects.entry(a)).invoke(this)
        assertTrue(reloaded().entry(a).project.favorite)
    }
}
