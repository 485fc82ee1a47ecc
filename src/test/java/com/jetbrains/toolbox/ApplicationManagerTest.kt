package com.jetbrains.toolbox

import com.sun.net.httpserver.HttpServer
import feedserver.startFeedServer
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
import java.io.File
import javax.swing.SwingUtilities

/** Rules of [ApplicationManager] that no screen of the tests reaches, against the stand-in feed server. */
class ApplicationManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: HttpServer
    private lateinit var settings: SettingsManager
    private lateinit var manager: ApplicationManager
    private val home = System.getProperty("user.home")
    private val feedUrl get() = "http://127.0.0.1:${server.address.port}/feed.json"

    @Before
    fun setUp() {
        System.setProperty("user.home", folder.root.path)
        server = startFeedServer(0, File("stubs/feed"))
        settings = SettingsManager(folder.root.toPath().resolve("settings.json"))
        settings.updateSettings { it.internal.feedUrl = feedUrl }
        manager = ApplicationManager(settings)
        runBlocking { manager.checkForUpdates() }
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.setProperty("user.home", home)
    }

    private fun ide() = manager.state.value.local.single { it.feedItem.applicationType == "demo-ide" }

    private fun install(build: String = "231.100") = runBlocking { manager.installApplication("demo-ide", build) }

    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            SwingUtilities.invokeAndWait {}
            if (condition()) return
            Thread.sleep(50)
        }
    }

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
}
