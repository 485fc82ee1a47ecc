/*
 * Exercises ApplicationManager and ExternalResourceLoader against a feed server started from the
 * stubs/feed folder, with user.home pointed at a temporary folder so anything the program keeps
 * under the home lands there. setUp runs in a fixed order: it sets the home, starts the server,
 * writes the server's URL into the settings, builds a manager with an accepted JBPrivacyPolicy and
 * runs one checkForUpdates so the state already lists the feed's tools. tearDown stops the server
 * and restores the home. Installs, updates and notifications finish on other threads, so the tests
 * poll state or the Swing thread rather than expecting results at once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.manager.StorageManager
import com.sun.net.httpserver.HttpServer
import components.updateApplication
import feedserver.startFeedServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import unnamed.UIApiConnector
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/** Rules of [ApplicationManager] that no screen of the tests reaches (or only through the hidden window or a hidden menu id), against the stand-in feed server. */
class ApplicationManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: HttpServer
    private lateinit var settings: SettingsManager
    private lateinit var manager: ApplicationManager
    /**
     * Captured when the instance is built, before setUp overrides the property, so tearDown can
     * put the real home back.
     */
    private val home = System.getProperty("user.home")
    /**
     * A getter, not a stored value: the port is only known once setUp has started the server, and
     * it is read again on each use.
     */
    private val feedUrl get() = "http://127.0.0.1:${server.address.port}/feed.json"

    @Before
    fun setUp() {
        // Set before the settings and the manager are built, so everything created from here on
        // sees the temporary home.
        System.setProperty("user.home", folder.root.path)
        server = startFeedServer(0, File("stubs/feed"))
        settings = SettingsManager(folder.root.toPath().resolve("settings.json"))
        settings.updateSettings { it.internal.feedUrl = feedUrl }
        manager = ApplicationManager(settings, accepted(), UIApiConnector())
        // The feed is loaded before every test, so a test can ask for a tool by type without
        // loading the feed itself.
        runBlocking { manager.checkForUpdates() }
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.setProperty("user.home", home)
    }

    /**
     * A fresh policy that is accepted at once, so the manager is not held back by the agreement.
     */
    private fun accepted() = JBPrivacyPolicy(StorageManager()).apply { accept() }

    /**
     * single throws unless demo-ide is installed exactly once, so this is only valid after
     * install().
     */
    private fun ide() = manager.state.value.local.single { it.feedItem.applicationType == "demo-ide" }

    /**
     * The default build 231.100 is the one that updateRunsWhileTheWindowIsBusy expects to be
     * replaced by 232.200.
     */
    private fun install(build: String = "231.100") = runBlocking { manager.installApplication("demo-ide", build) }

    /**
     * Tries up to 100 times, 50 ms apart (about 5 s). Each round first drains the Swing event
     * queue with an empty invokeAndWait, so listeners posted to the UI thread have run before the
     * check. On timeout it returns silently and leaves the failure to the caller's assertion.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            SwingUtilities.invokeAndWait {}
            if (condition()) return
            Thread.sleep(50)
        }
    }

    /**
     * Between startSession and endSession, a repeat request is answered from memory: the same
     * bytes come back after the server is stopped. After endSession, with the server down, load
     * returns an empty array rather than throwing.
     */
    @Test
    fun whatsNewImagesAreCachedWhileThePageShows() {
        val loader = ExternalResourceLoader(settings)
        loader.startSession()
        val bytes = runBlocking { loader.load(feedUrl) }
        assertTrue(bytes.isNotEmpty())
        server.stop(0)
        assertTrue(bytes.contentEquals(runBlocking { loader.load(feedUrl) }))
        loader.endSession()
        assertTrue(runBlocking { loader.load(feedUrl) }.isEmpty())
    }

    @Test
    fun installsEndingWhileTheWindowIsHiddenNotify() {
        val connector = UIApiConnector()
        val messages = mutableListOf<String>()
        connector.onShowNotification { messages += it }
        val manager = ApplicationManager(settings, accepted(), connector)
        val dir = File(StandardPaths.getAppLocalDataLocation(), "my-cli")
        runBlocking {
            manager.checkForUpdates()
            manager.installApplication("demo-cli", "1.0.10")
            manager.installApplication("demo-broken", "0.1.1")
            // Downloads and unpacks build 1.0.10 into my-cli without installApplication, so the
            // manager only learns of this copy through updateLocalApplication below.
            manager.loadFeed().first { it.build == "1.0.10" }.let { manager.unpackPackage(manager.downloadPackage(it), dir, it) }
            manager.checkForUpdates()
            manager.updateLocalApplication("demo-cli", dir.path) // a hand-installed one
        }
        connector.isWindowShown = true
        runBlocking { manager.updateApplication("demo-cli", "release") }
        waitFor { messages.size >= 3 }
        assertEquals(listOf("Demo CLI 1.0: installed", "Broken Tool 0.1: failed", "Demo CLI 1.1: installed"), messages)
    }

    @Test
    fun updateRunsWhileTheWindowIsBusy() {
        install()
        val busy = CountDownLatch(1)
        GlobalScope.launch(Dispatchers.Main) { updateApplication(manager, ide()) }
        SwingUtilities.invokeLater { busy.await(20, TimeUnit.SECONDS) }
        try {
            val end = System.currentTimeMillis() + 10_000
            while (ide().feedItem.build != "232.200" || ide().progress != null) {
                check(System.currentTimeMillis() < end) { "the update waits for the window" }
                Thread.sleep(50)
            }
        } finally {
            // Runs even when the check fails, so the Swing thread is released for the tests that
            // follow.
            busy.countDown()
        }
    }

    @Test
    fun toolBeingInstalledIsNotOfferedForInstall() = runBlocking {
        val seen = mutableListOf<ModelJson>()
        val collecting = launch(Dispatchers.Unconfined) { manager.state.collect { seen += it } }
        manager.installApplication("demo-cli", "1.1.20")
        collecting.cancel()
        val installing = seen.filter { model -> model.local.any { it.progress != null } }
        assertTrue(installing.isNotEmpty())
        installing.forEach { model -> assertEquals(listOf("1.1.20"), model.remote.first { it.feedItem.applicationType == "demo-cli" }.installedBuilds) }
    }

    @Test
    fun autoProxyUsesTheConfigurationScriptForEveryConnection() {
        val proxy = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        val asked = Collections.synchronizedList(mutableListOf<String>())
        proxy.createContext("/") { exchange ->
            val pac = exchange.requestURI.path == "/proxy.pac" // served slowly: loads would overlap
            if (pac) Thread.sleep(300) else asked += exchange.requestURI.toString()
            val body = if (pac) "function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:${proxy.address.port}\"; }" else "[]"
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        // With a thread pool the slow script request does not hold up the feed requests, which are
        // served in parallel.
        proxy.executor = Executors.newCachedThreadPool()
        proxy.start()
        settings.updateSettings { it.proxy.type = ProxyType.Auto; it.proxy.configurationUrl = "http://127.0.0.1:${proxy.address.port}/proxy.pac" }
        try {
            // Each load gets [] from the proxy, so only the recorded requests matter, not the
            // feeds that come back.
            runBlocking { List(6) { async(Dispatchers.IO) { manager.loadFeed("http://127.0.0.1:9/feed.json") } }.awaitAll() }
            assertEquals(6, asked.count { it == "http://127.0.0.1:9/feed.json" })
        } finally {
            proxy.stop(0)
        }
    }
}
