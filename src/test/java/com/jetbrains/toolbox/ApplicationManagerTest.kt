package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.sun.net.httpserver.HttpServer
import feedserver.startFeedServer
import components.activateApplication
import components.updateApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import unnamed.UIApiConnector
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/** The tools jobs through [ApplicationManager] against the stand-in feed server. */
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
    fun installUnpacksTheBuildAndOffersTheNewerOne() {
        assertEquals(setOf("demo-ide", "demo-cli", "demo-broken", "demo-online"), manager.state.value.remote.map { it.feedItem.applicationType }.toSet())
        install()
        val entry = ide()
        assertEquals("231.100", entry.feedItem.build)
        assertNull(entry.progress)
        assertTrue(File(entry.fullPath, "bin/launcher.sh").canExecute())
        assertEquals("232.200", entry.defaultUpdate?.feedItem?.build)
        val remote = manager.state.value.remote.first { it.feedItem.applicationType == "demo-ide" }
        assertEquals(listOf("231.100"), remote.installedBuilds)
        assertEquals(entry, manager.state.value.matchLocalEntry(remote, "231.100"))
    }

    @Test
    fun openStartsTheLauncherWithTheProjectPath() {
        install()
        runBlocking { manager.activateApplication("demo-ide", "release", null, "/work/project one") }
        val projects = File(ide().settingsModel.intellij!!.dataLocation, "projects.txt")
        waitFor { projects.exists() }
        assertTrue(projects.readText().trim().endsWith(" /work/project one"))
    }

    @Test
    fun updateInstallsTheNewerBuildAndKeepsThePreviousOne() {
        install()
        val previous = ide().fullPath
        runBlocking { manager.updateApplication("demo-ide", "release") }
        assertEquals("232.200", ide().feedItem.build)
        assertNull(ide().defaultUpdate)
        assertTrue(File(previous).isDirectory)
    }

    @Test
    fun rollbackReturnsToThePreviousBuildAndSkipsTheNewer() {
        install()
        runBlocking {
            manager.updateApplication("demo-ide", "release")
            manager.rollbackApplication("demo-ide", "release")
        }
        assertEquals("231.100", ide().feedItem.build)
        assertNull(ide().defaultUpdate)
        runBlocking { manager.rollbackApplication("demo-ide", "release") }
        assertNotNull(manager.state.value.alert)
    }

    @Test
    fun skipHidesTheOfferedUpdate() {
        install()
        runBlocking { manager.skipDefaultUpdateItem("demo-ide", "release") }
        assertNull(ide().defaultUpdate)
        assertEquals("231.100", ide().feedItem.build)
    }

    @Test
    fun downgradeInstallsThePreviousFeedBuild() {
        install("232.200")
        runBlocking { manager.downgradeApplication("demo-ide", "release") }
        assertEquals("231.100", ide().feedItem.build)
    }

    @Test
    fun uninstallRemovesFilesAndEntry() {
        install()
        val path = ide().fullPath
        runBlocking { manager.uninstallApplication("demo-ide", "release") }
        assertTrue(manager.state.value.local.isEmpty())
        assertFalse(File(path).exists())
    }

    @Test
    fun heapGoesToTheVmOptionsFile() {
        install()
        val model = ide().settingsModel
        assertEquals("750m", model.intellij?.defaultXmx)
        runBlocking {
            manager.applySettingsModel("demo-ide", "release", model.copy(intellij = model.intellij!!.copy(xmx = "2048m")))
        }
        val intellij = ide().settingsModel.intellij!!
        assertEquals("2048m", intellij.xmx)
        assertEquals("-Xmx2048m", File(intellij.dataLocation, "demo-ide.vmoptions").readText().trim())
    }

    @Test
    fun moveLocationMovesTheInstalledTools() {
        install()
        val target = folder.newFolder("tools").path
        var finished = false
        settings.onModalActionFinished { finished = true }
        manager.setLocationPath(target)
        waitFor { finished }
        assertTrue(ide().fullPath.startsWith(target))
        assertTrue(File(ide().fullPath, "bin/launcher.sh").isFile)
        assertEquals(target, settings.settings.install_location)
    }

    @Test
    fun shellScriptsStartTheInstalledTools() {
        install()
        val scripts = folder.newFolder("bin")
        settings.updateSettings { it.shellScripts.enabled = true; it.shellScripts.location = scripts.path }
        waitFor { File(scripts, "demo-ide").exists() }
        assertTrue(File(scripts, "demo-ide").readText().contains(File(ide().fullPath, "bin/launcher.sh").path))
        settings.updateSettings { it.shellScripts.enabled = false }
        waitFor { !File(scripts, "demo-ide").exists() }
        assertFalse(File(scripts, "demo-ide").exists())
    }

    @Test
    fun channelSettingInstallsUpdatesByThemselves() {
        install()
        runBlocking { manager.saveChannelSettings("demo-ide", "release", ChannelSettings(installAutomatically = true)) }
        waitFor { ide().feedItem.build == "232.200" }
        assertEquals("232.200", ide().feedItem.build)
    }

    @Test
    fun cleanUpsFreeOldBuildsAndDownloadCache() {
        val diskUsage = ApplicationDiskUsage(manager)
        install()
        runBlocking { manager.updateApplication("demo-ide", "release") }
        waitFor { diskUsage.diskUsage.value.oldBuildsBytes > 0 && diskUsage.diskUsage.value.downloadCacheBytes > 0 }
        val old = manager.oldBuildFolders().single()
        runBlocking {
            manager.removeOldBuilds()
            diskUsage.clearDownloadCache()
        }
        assertFalse(old.exists())
        waitFor { diskUsage.diskUsage.value == DiskUsage(0, 0) }
        assertEquals(DiskUsage(0, 0), diskUsage.diskUsage.value)
    }

    @Test
    fun dataFolderChangeMovesTheToolsConfig() {
        install()
        val old = File(ide().settingsModel.intellij!!.dataLocation, "projects.txt").apply { parentFile.mkdirs(); writeText("1 /p\n") }
        val target = File(folder.root, "config").path
        manager.dataFolderChanged(ide(), target)
        waitFor { ide().settingsModel.intellij?.dataLocation == target }
        assertEquals("1 /p\n", File(target, "projects.txt").readText())
        assertFalse(old.exists())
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

    @Test
    fun badFeedUrlOrBrokenPackageGivesAMessage() {
        runBlocking { manager.installApplication("demo-broken", "0.1.1") }
        assertNotNull(manager.state.value.alert)
        assertTrue(manager.state.value.local.isEmpty())
        settings.updateSettings { it.internal.feedUrl = feedUrl.replace("feed.json", "missing.json") }
        runBlocking { manager.checkForUpdates() }
        assertNotNull(manager.state.value.alert)
    }

    @Test
    fun handUnpackedToolIsListedAndUpdatedInItsFolder() {
        val dir = File(StandardPaths.getAppLocalDataLocation(), "my-cli")
        runBlocking {
            manager.unpackPackage(manager.downloadPackage(manager.loadFeed().first { it.build == "1.0.10" }), dir)
            manager.checkForUpdates()
        }
        assertEquals("Demo CLI 1.0", manager.state.value.manual.single().feedItem.nameAndVersion)
        assertEquals("1.1.20", manager.state.value.manual.single().defaultUpdate?.feedItem?.build)
        runBlocking { manager.updateLocalApplication("demo-cli", "release") }
        assertEquals(listOf("1.1.20" to dir.path), manager.state.value.manual.map { it.feedItem.build to it.fullPath })
    }

    @Test
    fun installsEndingWhileTheWindowIsHiddenNotify() {
        val connector = UIApiConnector()
        val messages = mutableListOf<String>()
        connector.onShowNotification { messages += it }
        val manager = ApplicationManager(settings, connector = connector)
        runBlocking { manager.checkForUpdates(); manager.installApplication("demo-cli", "1.0.10"); manager.installApplication("demo-broken", "0.1.1") }
        connector.isWindowShown = true
        runBlocking { manager.updateApplication("demo-cli", "release") }
        waitFor { messages.size >= 2 }
        assertEquals(listOf("Demo CLI 1.0: installed", "Broken Tool 0.1: failed"), messages)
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
    fun logLevelIsPassedToTheTool() {
        install()
        manager.logLevelChange(ide(), "DEBUG")
        waitFor { ide().settings?.logLevel == "DEBUG" }
        runBlocking { activateApplication(manager, ide()) }
        val log = File(ide().fullPath, "started.log")
        waitFor { log.exists() && log.readText().contains("DEBUG") }
        assertTrue(log.readText().trim().endsWith(" DEBUG"))
    }

    @Test
    fun emptyLocationIsTheDefaultRelativeIsRefusedAndAFailedMoveKeepsTruePaths() {
        install()
        runBlocking { manager.installApplication("demo-cli", "1.1.20") }
        var finished = 0
        settings.onModalActionFinished { finished++ }
        manager.setLocationPath("tools")
        waitFor { finished == 1 }
        assertNotNull(manager.state.value.alert)
        val target = folder.newFolder("moved")
        File(target, "demo-cli").writeText("in the way")
        manager.setLocationPath(target.path)
        waitFor { finished == 2 }
        assertNotNull(manager.state.value.alert)
        assertTrue(ide().fullPath.startsWith(target.path))
        assertTrue(manager.state.value.local.all { File(it.fullPath, "bin/launcher.sh").isFile })
        manager.setLocationPath("")
        waitFor { finished == 3 }
        assertTrue(ide().fullPath.startsWith(StandardPaths.getAppLocalDataLocation()))
        manager.dataFolderChanged(ide(), "config")
        waitFor { manager.state.value.alert != null }
        manager.dataFolderChanged(ide(), "")
        waitFor { manager.state.value.alert == null }
        assertNull(manager.state.value.alert)
        assertEquals(File(StandardPaths.getAppLocalDataLocation(), "config/demo-ide-release").path, ide().settingsModel.intellij?.dataLocation)
    }

    @Test
    fun shellScriptsMoveWithTheFolderAndAnUnwritableOneGivesAnAlert() {
        runBlocking { manager.installApplication("demo-ide", "241.50") }
        install()
        val (a, b) = folder.newFolder("a") to folder.newFolder("b")
        settings.updateSettings { it.shellScripts.enabled = true; it.shellScripts.location = a.path }
        waitFor { File(a, "demo-ide-release").exists() }
        assertEquals(File(a, "demo-ide-release"), manager.shellScript("demo-ide", "release")) // the name the tool's page shows
        assertTrue(File(a, "demo-ide-release").readText().contains(manager.state.value.local.first { it.channelId == "release" }.fullPath))
        settings.updateSettings { it.shellScripts.location = b.path }
        waitFor { File(b, "demo-ide").exists() && a.list()!!.isEmpty() }
        assertTrue(a.list()!!.isEmpty())
        var seen = ""
        settings.settingsChanged { (_, new) -> seen = new.shellScripts.location!! } // after the manager's listener
        settings.updateSettings { it.shellScripts.location = "/proc/scripts" }
        waitFor { manager.state.value.alert != null && seen == "/proc/scripts" }
        assertNotNull(manager.state.value.alert)
    }

    @Test
    fun copiedLaunchCommandStartsTheToolWithItsConfigFolder() {
        install()
        val command = manager.launchCommand("demo-ide", "release")
        ProcessBuilder("sh", "-c", "$command /work/p").start().waitFor()
        assertTrue(File(ide().settingsModel.intellij!!.dataLocation, "projects.txt").readText().contains("/work/p"))
    }

    @Test
    fun autoProxyUsesTheConfigurationScript() {
        val proxy = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        val asked = mutableListOf<String>()
        proxy.createContext("/") { exchange ->
            asked += exchange.requestURI.toString()
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("[]".toByteArray()) }
        }
        proxy.start()
        val pac = folder.newFile("proxy.pac").apply {
            writeText("function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:${proxy.address.port}\"; }")
        }
        settings.updateSettings { it.proxy.type = ProxyType.Auto; it.proxy.configurationUrl = pac.toURI().toString() }
        try {
            assertTrue(runBlocking { manager.loadFeed("http://127.0.0.1:9/feed.json") }.isEmpty())
            assertEquals(listOf("http://127.0.0.1:9/feed.json"), asked)
        } finally {
            proxy.stop(0)
        }
    }
}
