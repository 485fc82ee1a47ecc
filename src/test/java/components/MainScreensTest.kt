/*
 * Drives the main window through Compose UI test matchers to check the Tools tab: installing,
 * opening, updating, rolling back, skipping, downgrading and removing tools from their rows, plus
 * folding a section, searching, the versions screen and the install proposal. Each test calls
 * start first, optionally with a screen or a feed, then acts by clicks and reads results from
 * apps.state, tool(), files on disk or the list of opened paths. Actions finish asynchronously, so
 * each click is followed by a waitUntil or waitFor poll rather than an immediate assertion. The
 * private helpers find a control through its row's name text, because several rows share the same
 * button labels.
 */
package components

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.applyProgramArguments
import com.jetbrains.toolbox.demo.AppTest
import com.jetbrains.toolbox.manager.StorageManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The Tools tab's rows and sections, the versions screen and the install proposal, in the program's window. */
class MainScreensTest : AppTest() {
    /**
     * Clicks the node with [text] under an ancestor that has a child with [name], so one row's
     * Install is not mistaken for another's; the true argument searches the unmerged semantics
     * tree.
     */
    private fun clickInRow(name: String, text: String) =
        rule.onNode(hasText(text) and hasAnyAncestor(hasAnyChild(hasText(name))), true).performClick()

    /** Opens [name]'s row menu and chooses [item]. */
    private fun menu(name: String, item: String) {
        // Matches [item] only inside a popup, so a row label with the same text does not count as
        // an open menu.
        val choice = hasText(item) and hasAnyAncestor(isPopup())
        // Fetches nodes rather than asserting, so a closed menu gives false instead of failing.
        val shown = { rule.onAllNodes(choice).fetchSemanticsNodes().isNotEmpty() }
        repeat(3) { // a click while the list recomposes (a tool just installed) can be lost
            if (!shown()) rule.onNode(hasClickAction() and hasAnyChild(hasContentDescription("")) and hasParent(hasAnyChild(hasText(name))), true).performClick()
            // waitUntil throws after two seconds; runCatching swallows that so the next round can
            // click again, and once the choice shows, the later rounds neither click nor wait.
            runCatching { rule.waitUntil(2_000, shown) }
        }
        // If all three rounds failed, this lookup fails the test on the missing node.
        rule.onNode(choice).performClick()
    }

    /**
     * The build of tool() once no progress is reported, null while an install or update runs, so
     * waits compare only against a finished build.
     */
    private fun build() = tool()?.takeIf { it.progress == null }?.feedItem?.build

    /** Unpacks Demo CLI 1.0 by hand into the install location, as a user would, and lists it. */
    private fun unpackByHand() = File(StandardPaths.getAppLocalDataLocation(), "my-cli").also { dir ->
        runBlocking { apps.loadFeed().first { it.build == "1.0.10" }.let { apps.unpackPackage(apps.downloadPackage(it), dir, it) }; apps.checkForUpdates() }
        // Unpacking goes through apps, not the UI; the wait shows the row was listed in the manual
        // section after checkForUpdates.
        waitFor("Manually installed (1)")
    }

    @Test
    fun installFromTheAvailableSectionListsTheTool() {
        start()
        clickInRow("Demo CLI", "Install")
        // Both checks are needed: a null progress alone also holds while the tool is not listed
        // yet.
        waitUntil { tool("demo-cli")?.progress == null && tool("demo-cli") != null }
        rule.onNode(hasText("Install") and hasAnyAncestor(hasAnyChild(hasText("Demo CLI"))), true).assertDoesNotExist()
        // The unpacked launcher must keep its executable bit.
        assertTrue(File(tool("demo-cli")!!.fullPath, "bin/launcher.sh").canExecute())
    }

    @Test
    fun clickingAnInstalledRowOpensTheTool() {
        start()
        install()
        rule.onNodeWithText("Demo IDE").performClick()
        // A started.log in the tool's folder is the test's sign that the click launched it.
        waitUntil { File(tool()!!.fullPath, "started.log").exists() }
    }

    @Test
    fun rowMenuUpdatesAndRollsBack() {
        start()
        install()
        menu("Demo IDE", "Update")
        waitUntil { build() == "232.200" }
        menu("Demo IDE", "Roll back")
        waitUntil { build() == "231.100" }
        assertEquals(null, tool()!!.defaultUpdate) // the rolled back build is not offered again
        // The rolled-back build's folder still exists.
        assertTrue(File(tool()!!.fullPath).isDirectory)
    }

    @Test
    fun rowMenuSkipsTheOfferedUpdate() {
        start()
        install()
        rule.onNodeWithText("1").assertExists() // the Tools tab's count of updates
        menu("Demo IDE", "Skip this update")
        waitUntil { tool()!!.defaultUpdate == null }
        rule.onNodeWithText("1").assertDoesNotExist()
        // Skipping leaves the installed build unchanged.
        assertEquals("231.100", build())
    }

    @Test
    fun rowMenuDowngradesToThePreviousFeedBuild() {
        start()
        // Installing the newer build makes 231.100 the previous feed build to downgrade to.
        install(build = "232.200")
        menu("Demo IDE", "Downgrade")
        waitUntil { build() == "231.100" }
    }

    @Test
    fun onlineEntryIsAddedAndRemovedAfterTheSnackbarConfirms() {
        start()
        clickInRow("Demo Online", "Install")
        waitUntil { tool("demo-online")?.progress == null && tool("demo-online") != null }
        menu("Demo Online", "Remove")
        rule.onNodeWithText("Remove").performClick() // the snackbar's action
        // Removal happens only after the snackbar action is clicked.
        waitUntil { tool("demo-online") == null }
    }

    @Test
    fun handUnpackedToolOpensFromItsRowAndUninstallsNotTheManagedOne() {
        start()
        // A managed copy at a newer build lets the two Demo CLI rows be told apart by version.
        install("demo-cli", "1.1.20")
        val dir = unpackByHand()
        // The 1.0 version text picks the hand-unpacked row, not the managed 1.1.20 one.
        val row = hasText("Demo CLI") and hasText("1.0") and hasClickAction()
        rule.onNode(row).click()
        waitUntil { File(dir, "started.log").exists() }
        // Only the hand-unpacked copy was started.
        assertFalse(File(tool("demo-cli")!!.fullPath, "started.log").exists())
        rule.onNode(hasClickAction() and hasAnyAncestor(row)).click() // its menu
        rule.onNode(hasText("Remove") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("Uninstall").performClick() // the snackbar's action
        // Its folder is deleted and the manual list is empty.
        waitUntil { !dir.exists() && apps.state.value.manual.isEmpty() }
        // The managed copy survives at its own build.
        assertEquals("1.1.20", tool("demo-cli")?.feedItem?.build)
    }

    @Test
    fun handUnpackedToolMenuShowsItsFolderAndUpdatesItThere() {
        start()
        val dir = unpackByHand()
        menu("Demo CLI", "Show in folder")
        waitUntil { opened == listOf(dir.path) }
        menu("Demo CLI", "Update")
        // The update replaces the build in place: the single manual entry must report 1.1.20 at
        // the original folder.
        waitUntil { apps.state.value.manual.singleOrNull()?.let { it.feedItem.build to it.fullPath } == "1.1.20" to dir.path }
    }

    @Test
    fun toolOpensAndAnInstallLeavesAvailableWhileAnotherDownloadRuns() {
        // Holds the stub server's handler until the finally block releases it, keeping the Slow
        // Tool download pending for up to 20 seconds.
        val stalled = CountDownLatch(1)
        // Port 0 lets the system choose a free port, read back through slow.address.port.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Once released, it answers 404 with no body, since -1 means no response length.
            createContext("/") { stalled.await(20, TimeUnit.SECONDS); it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        // A copy of the stub feed gets a Slow Tool entry whose package points at the stalled
        // server.
        val feed = stubFeedCopy()
        publish(feed, """{"applicationType": "slow", "name": "Slow Tool", "version": "1", "build": "1", "launcher": "bin/launcher.sh",
            "packageUrl": "http://127.0.0.1:${slow.address.port}/slow.zip"}""")
        try {
            start(feed = feed)
            install("demo-cli", "1.0.10")
            clickInRow("Slow Tool", "Install")
            // Progress being set means the download has started and is now stuck.
            waitUntil { tool("slow")?.progress != null }
            rule.onNode(hasText("Demo CLI") and hasClickAction()).click()
            waitUntil { File(tool("demo-cli")!!.fullPath, "started.log").exists() }
            clickInRow("Demo IDE", "Install")
            waitUntil { rule.onAllNodes(hasText("Install") and hasAnyAncestor(hasAnyChild(hasText("Demo IDE"))), true).fetchSemanticsNodes().isEmpty() }
            // The slow download is still running after the other tool opened and the other install
            // finished.
            assertTrue(tool("slow")?.progress != null)
        } finally {
            // Releases the handler before stopping, so its thread is not left waiting; stop(0)
            // does not wait for open exchanges.
            stalled.countDown()
            slow.stop(0)
        }
    }

    @Test
    fun subEntryInTheRowMenuStartsItsLauncher() {
        start()
        install(build = "232.200")
        menu("Demo IDE", "Demo IDE Profiler")
        val log = File(tool()!!.fullPath, "started.log")
        // profiler.sh in the log shows the sub entry's own launcher ran.
        waitUntil { log.exists() && log.readText().contains("profiler.sh") }
    }

    @Test
    fun sectionFoldsAndStaysFolded() {
        start()
        waitFor("Demo CLI")
        // The Available section's header, whose text starts with Available (, folds the section.
        rule.onNodeWithText("Available (", substring = true).performClick()
        waitFor("Demo CLI", shown = false)
        // A fresh StorageManager reads the saved fold state.
        assertFalse(StorageManager().storage.displayAvailableTools)
    }

    @Test
    fun projectsTabIsShownAndKept() {
        // This tab needs no feed.
        start(feed = null)
        rule.onNodeWithText("Projects").performClick()
        waitUntil { StorageManager().storage.selectedMainPageTab == Tab.Projects }
    }

    @Test
    fun searchFiltersTheTools() {
        start()
        waitFor("Demo CLI")
        rule.onNode(hasSetTextAction()).performTextInput("cli")
        // Typing cli hides the tools whose names do not match.
        waitFor("Broken Tool", shown = false)
        rule.onNodeWithText("Demo CLI").assertExists()
    }

    @Test
    fun versionsScreenListsOnlyItsChannel() {
        // Opens the versions screen directly on the eap channel.
        start(Screen.ToolVersions("demo-ide", "Demo IDE", "eap"))
        waitFor("241.50")
        // 232.200, a release build, is not listed.
        rule.onNodeWithText("232.200", substring = true).assertDoesNotExist()
    }

    /** On the versions screen, opens the menu of [build] and chooses [item]. */
    private fun versionMenu(build: String, item: String) {
        start(Screen.ToolVersions("demo-ide", "Demo IDE", "release"))
        // The Demo IDE release entry's builds fix where [build]'s menu button sits.
        val builds = apps.state.value.remote.first { it.feedItem.applicationType == "demo-ide" }.builds
        // The offset counts from the last match, so buttons follow the builds' order; for three
        // builds with the target at index 1, the offset is 3 - 1 - 1 = 1.
        fromEnd(hasClickAction() and hasContentDescription(""), builds.size - 1 - builds.indexOfFirst { it.build == build }).performClick()
        rule.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun versionsScreenInstallsAnOlderBuild() {
        versionMenu("231.100", "Install")
        waitUntil { build() == "231.100" }
    }

    @Test
    fun versionsScreenShowsABuildsWhatsNew() {
        versionMenu("231.100", "What's New")
        waitFor("First release.")
    }

    @Test
    fun installProposalInstallsTheReleaseChannelOrCancels() {
        start()
        // Passes --install as on the command line, which brings up the proposal.
        applyProgramArguments(arrayOf("--install", "demo-ide"), window.configManager, window.feedjetManager)
        val proposal = { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 2 } // install and cancel
        waitUntil(proposal)
        // The second clickable, cancel, dismisses it without installing and returns to the tools
        // list.
        rule.onAllNodes(hasClickAction())[1].performClick()
        waitFor("Available (")
        applyProgramArguments(arrayOf("--install", "demo-ide"), window.configManager, window.feedjetManager)
        waitUntil(proposal)
        // The first clickable accepts the proposal.
        rule.onAllNodes(hasClickAction())[0].performClick()
        waitUntil { build() != null }
        // The release channel's build 232.200 is installed.
        assertEquals("232.200", build())
    }
}
