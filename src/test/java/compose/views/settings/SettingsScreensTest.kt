/*
 * Drives the Settings screen, the About tab and an installed tool's page through Compose UI tests;
 * each test opens its screen with start, then reads the outcome back from settings, storage,
 * apps.state, files on disk or the list of opened paths. Many controls have no distinct text, so
 * they are found by position: by index among clickable nodes, radios, checkboxes or text fields,
 * or counted from the end with fromEnd, with a comment naming the neighbours. These positions
 * follow the screen's layout order, so adding or moving a control changes which node a test
 * clicks. Settings are written asynchronously, so checks poll with waitUntil. Tool page tests
 * install a build and wait for its version text before acting.
 */
package compose.views.settings

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.DiskUsage
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.logsDirectory
import com.jetbrains.toolbox.demo.AppTest
import components.activateApplication
import components.updateApplication
import kotlinx.coroutines.runBlocking
import navigation.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.REPORT_ISSUE_URL
import unnamed.jba
import java.awt.event.KeyEvent.VK_R
import java.io.File

/** Settings, About and an installed tool's page, in the program's window. */
class SettingsScreensTest : AppTest() {
    /**
     * Matchers by semantic role, for radio buttons and checkboxes that have no distinct text to
     * match.
     */
    private val radios = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
    private val checkboxes = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
    /**
     * All clickable nodes in layout order; the comment beside each index names what it is.
     */
    private fun clickables() = rule.onAllNodes(hasClickAction())

    /**
     * The build of tool() once no progress is reported, null during an install or update.
     */
    private fun build() = tool()?.takeIf { it.progress == null }?.feedItem?.build

    @Test
    fun themeToggleChangesTheThemeAndKeepsIt() {
        start(Screen.Settings(), feed = null)
        // The Dark radio is at index 1 on Linux and index 2 elsewhere, as the wait on Theme.Dark
        // requires.
        rule.onAllNodes(radios)[if (OS.isLinux()) 1 else 2].click()
        waitUntil { SettingsManager().settings.ui.theme == Theme.Dark } // kept after a restart
    }

    @Test
    fun languageChoiceIsKept() {
        start(Screen.Settings(), feed = null)
        rule.onNodeWithText("English").click()
        // A fresh SettingsManager reads the stored choice.
        waitUntil { SettingsManager().settings.ui.language == UILanguage.English }
    }

    @Test
    @OptIn(ExperimentalTestApi::class)
    fun hotkeyIsRecordedFromAKeyPress() {
        start(Screen.Settings(), feed = null)
        // Focuses the first text field, the hotkey, and presses A; the hotkey is recorded from the
        // key press, not from typed text.
        rule.onAllNodes(hasSetTextAction())[0].apply { performClick() }.performKeyInput { pressKey(Key.A) }
        waitUntil { settings.settings.ui.hotkey == "A" }
    }

    @Test
    fun installUpdatesAutomaticallyIsKeptApartFromStartAtLogin() {
        start(Screen.Settings(), feed = null)
        rule.onNode(hasText("Install updates automatically")).click()
        waitUntil { SettingsManager().settings.update.installAutomatically }
        // The two are separate settings: turning one on leaves autostart off.
        assertFalse(settings.settings.autostart)
    }

    @Test
    fun updateAllUpdatesTheToolsAtTheNextCheck() {
        start(Screen.Settings(Fields.ShellScripts))
        install()
        // The third checkbox sets updateAllAutomatically.
        rule.onAllNodes(checkboxes)[2].click()
        waitUntil { settings.settings.tools.updateAllAutomatically }
        // The shortcut starts a check, after which the tool updates with no further click.
        press(VK_R, command = true)
        waitUntil { build() == "232.200" }
    }

    @Test
    fun keepLatestOnlyDropsThePreviousBuildAtAnUpdate() {
        start(Screen.Settings(Fields.ShellScripts))
        install()
        val previous = File(tool()!!.fullPath)
        // The fourth checkbox sets channelHistory to 1.
        rule.onAllNodes(checkboxes)[3].click()
        waitUntil { settings.settings.channelHistory == 1 }
        runBlocking { updateApplication(apps, tool()!!) }
        waitUntil { build() == "232.200" }
        // Keeping one build deletes the previous build's folder at the update.
        assertFalse(previous.exists())
    }

    @Test
    fun installLocationMovesTheToolsRefusesARelativeOneAndEmptyIsTheDefault() {
        start(Screen.Settings(Fields.ShellScripts))
        install()
        install("demo-cli", "1.1.20")
        // Replaces the install location, the second text field, and clicks apply; waitForIdle lets
        // the new text settle before the click.
        val move = { to: String ->
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(to)
            rule.waitForIdle()
            clickables()[17].click() // apply, after the field
        }
        // A relative path raises an alert instead of moving anything.
        move("tools")
        waitUntil { apps.state.value.alert != null }
        dismissAlert()
        val target = tmp.newFolder("moved")
        // A file where demo-cli would go blocks that tool's move, while Demo IDE still moves.
        File(target, "demo-cli").writeText("in the way")
        move(target.path)
        // Expects both the alert and a moved Demo IDE.
        waitUntil { apps.state.value.alert != null && tool()!!.fullPath.startsWith(target.path) }
        assertTrue(apps.state.value.local.all { File(it.fullPath, "bin/launcher.sh").canExecute() }) // the failed one kept its true path
        dismissAlert()
        // An empty location goes back to the default under the app's local data location.
        move("")
        waitUntil { tool()!!.fullPath.startsWith(StandardPaths.getAppLocalDataLocation()) }
    }

    @Test
    fun shellScriptsAreWrittenIntoTheChosenFolderMovedWithItAndAnUnwritableOneAlerts() {
        start(Screen.Settings(Fields.ShellScripts))
        runBlocking { apps.installApplication("demo-ide", "241.50"); apps.installApplication("demo-ide", "231.100") } // eap first: the release script gets the channel in its name
        // Both installs have finished.
        waitUntil { apps.state.value.local.count { it.progress == null } == 2 }
        // The last checkbox turns shell scripts on, which adds their folder field.
        rule.onAllNodes(checkboxes).onLast().click()
        waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 3 } // hotkey, install and shell scripts folders
        val (a, b) = tmp.newFolder("a") to tmp.newFolder("b")
        // Types into the last text field, the scripts folder, and clicks apply, counted from the
        // end.
        val folder = { dir: String ->
            rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(dir)
            rule.waitForIdle()
            fromEnd(hasClickAction(), 2).click() // apply, before reset and the proxy section
        }
        folder(a.path)
        // The release script is named with its channel.
        waitUntil { File(a, "demo-ide-release").isFile }
        val release = apps.state.value.local.first { it.channelId == "release" }
        // It refers to the release build's launcher path.
        assertTrue(File(a, "demo-ide-release").readText().contains(File(release.fullPath, "bin/launcher.sh").path))
        folder(b.path)
        // Moving to b writes the scripts there and leaves a empty; the eap script is plain
        // demo-ide.
        waitUntil { File(b, "demo-ide").isFile && a.list()!!.isEmpty() }
        runBlocking { updateApplication(apps, release) } // names stay with their channels
        // After the update, the release script points at the release/232.200 folder and the eap
        // script keeps its eap path.
        assertTrue(File(b, "demo-ide-release").readText().contains("release/232.200") && File(b, "demo-ide").readText().contains("eap/"))
        // A folder the scripts cannot be written to raises an alert.
        folder("/proc/scripts")
        waitUntil { apps.state.value.alert != null }
        install("demo-cli", "1.0.10") // done and recorded; only the scripts failed
        // The alert names the shell scripts failure.
        assertTrue(apps.state.value.alert!!.startsWith("Shell scripts failed"))
    }

    @Test
    fun oldBuildsAndDownloadCacheAreCleanedFromTheToolsSection() {
        start(Screen.Settings(Fields.ShellScripts))
        install()
        runBlocking { updateApplication(apps, tool()!!) }
        waitUntil { build() == "232.200" }
        // The single old build folder left by the update.
        val old = apps.oldBuildFolders().single()
        // Both old builds and the download cache must be counted before the links are clicked.
        waitUntil { window.diskUsage.diskUsage.value.let { it.oldBuildsBytes > 0 && it.downloadCacheBytes > 0 } }
        fromEnd(hasClickAction(), 3).click() // the old builds' link, before the cache's link, the shell scripts box and the proxy section
        waitUntil { !old.exists() && window.diskUsage.diskUsage.value.oldBuildsBytes == 0L } // its entry goes, or the links after it move
        // The cache's link, now second from the end.
        fromEnd(hasClickAction(), 2).click()
        // Both counts are back to zero.
        waitUntil { window.diskUsage.diskUsage.value == DiskUsage(0, 0) }
        assertFalse(apps.downloadCache.exists())
    }

    @Test
    fun proxySectionKeepsTheHost() {
        start(Screen.Settings(Fields.Proxy), feed = null)
        // The last radio shows the host, port and user name fields.
        rule.onAllNodes(radios).onLast().click()
        waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 } // host, port and user name show
        // Index 1 skips the hotkey field, reaching the host.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("proxy.local")
        waitUntil { settings.settings.proxy.host == "proxy.local" }
    }

    @Test
    fun accountCardSignsInSwitchesAndSignsOut() {
        // One stored account is seeded before start, so the card lists it beside the one the test
        // signs in.
        File(tmp.root, ".local/share/devtools-manager/accounts.json").apply { parentFile.mkdirs() }
            .writeText("""{"accounts": [{"id": "other", "userInfo": {"fullName": "Other", "email": "other@localhost"}}]}""")
        start(Screen.Settings(), feed = null)
        val jba = window.accountManager.jba
        clickables()[4].click() // sign in
        // Signing in gives an account named after the system user.
        waitFor(System.getProperty("user.name") + "@localhost")
        clickables()[4].click() // the other account, listed before adding one and signing out
        waitFor("Other")
        // The switch made other the primary account.
        assertEquals("other", jba.primaryAccount.value?.id)
        clickables()[6].click() // sign out
        // Signing out drops the other account and leaves the user's as primary.
        waitUntil { jba.accounts.value.size == 1 && jba.primaryAccount.value?.id == System.getProperty("user.name") }
    }

    @Test
    fun requirementsLinkOpensTheRequirements() {
        start(Screen.Settings(), feed = null)
        clickables()[1].click() // after the back link
        // The requirements page mentions Java.
        waitFor("Java")
    }

    /** Opens the About tab (after the back and requirements links and the Settings tab). */
    private fun openAbout() {
        start(Screen.Settings(), feed = null)
        clickables()[3].click()
        // Lets the tab switch settle before callers count nodes from the end.
        rule.waitForIdle()
    }

    @Test
    fun aboutOpensTheLogFile() {
        openAbout()
        fromEnd(hasClickAction(), 6).click()
        // opened records what the program asked to open, here the log file's path.
        waitUntil { opened == listOf(StandardPaths.getLogFile().toString()) }
    }

    @Test
    fun aboutReportIssueLinkOpensItsPage() {
        openAbout()
        fromEnd(hasClickAction(), 1).click()
        // The report link opens REPORT_ISSUE_URL.
        waitUntil { opened == listOf(REPORT_ISSUE_URL) }
    }

    @Test
    fun thirdPartySoftwareOpensWithoutItsHiddenList() {
        openAbout()
        // The last clickable opens the third-party software list.
        fromEnd(hasClickAction()).click()
        waitUntil { rule.onAllNodes(radios).fetchSemanticsNodes().isEmpty() } // the list shows instead of Settings
    }

    @Test
    fun internalSectionSetsTheFeedAndOpensTheGallery() {
        // Settings with the internal section enabled, written before start so they are loaded at
        // startup.
        File(tmp.root, ".local/share/devtools-manager/settings.json").apply { parentFile.mkdirs() }
            .writeText("""{"internal": {"enabled": true}}""")
        start(Screen.Settings(Fields.Proxy), feed = null)
        rule.onNodeWithText("Internal").click()
        // Types the feed URL into the last text field.
        rule.onAllNodes(hasSetTextAction()).onLast().apply { performClick() }.performTextInput("http://127.0.0.1:1/feed.json")
        fromEnd(hasSetTextAction(), 1).performClick() // the field keeps its value when it loses the focus
        // The value is saved after the field loses focus.
        waitUntil { settings.settings.internal.feedUrl == "http://127.0.0.1:1/feed.json" }
        rule.onNodeWithText("Controls").click()
        // Choosing Controls leaves the Internal page for the gallery.
        waitFor("Internal", shown = false)
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("typed")
        rule.onNodeWithText("typed").assertExists() // the gallery's inputs echo
    }

    /**
     * Opens the installed tool's page for the release channel, installs [build] and waits until
     * its version shows, so the page is filled.
     */
    private fun toolPage(type: String = "demo-ide", build: String = "231.100", feed: File = File("stubs/feed")) {
        start(Screen.InstalledToolSettings(ApplicationIdAndChannel(type, "release")), feed)
        install(type, build)
        waitFor(build)
    }

    /** Expands the page's configuration section. */
    private fun configuration() = rule.onAllNodes(hasContentDescription("") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.click()

    @Test
    fun toolPageHeapGoesToTheVmOptionsFile() {
        toolPage()
        configuration()
        // The heap field, found by its -Xmx description, is cleared before typing 2048.
        rule.onNode(hasContentDescription("-Xmx")).apply { performTextClearance() }.performTextInput("2048")
        val vmOptions = File(tool()!!.settingsModel.intellij!!.dataLocation, "demo-ide.vmoptions")
        // The file holds exactly -Xmx2048m, the unit m added to the typed number.
        waitUntil { vmOptions.isFile && vmOptions.readText().trim() == "-Xmx2048m" }
    }

    @Test
    fun toolPageDataFolderMovesTheConfigRefusesARelativeOneAndEmptyIsTheDefault() {
        toolPage()
        configuration()
        // A file in the current data folder checks that the move carries content.
        val old = File(tool()!!.settingsModel.intellij!!.dataLocation, "projects.txt").apply { parentFile.mkdirs(); writeText("1 /p\n") }
        // Replaces the data folder text, the second text field, and clicks apply.
        val move = { to: String ->
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(to)
            rule.waitForIdle()
            clickables()[15].click() // apply, after the field
        }
        val target = File(tmp.root, "config").path
        move(target)
        waitUntil { tool()!!.settingsModel.intellij?.dataLocation == target }
        assertEquals("1 /p\n", File(target, "projects.txt").readText())
        // The original file is gone after the move.
        assertFalse(old.exists())
        // A relative folder raises an alert.
        move("config")
        waitUntil { apps.state.value.alert != null }
        dismissAlert()
        move("")
        // Empty returns to the original folder, old.parent.
        waitUntil { tool()!!.settingsModel.intellij?.dataLocation == old.parent }
    }

    @Test
    fun toolPageOpensTheVmOptionsFile() {
        toolPage()
        configuration()
        clickables()[13].click() // after the heap field
        // The opened path ends with the tool's vmoptions file.
        waitUntil { opened.singleOrNull()?.endsWith("demo-ide.vmoptions") == true }
    }

    @Test
    fun toolPageOpensTheLogs() {
        toolPage()
        // Creates the logs folder with a log file before the button is clicked.
        File(tool()!!.logsDirectory!!, "idea.log").apply { parentFile.mkdirs(); writeText("log") }
        clickables()[1].click() // after the back link
        waitUntil { opened == listOf(tool()!!.logsDirectory) }
    }

    @Test
    fun toolPageCopiesTheLaunchCommandThatStartsTheToolWithItsConfigFolder() {
        start(Screen.InstalledToolSettings(ApplicationIdAndChannel("demo-ide", "release")))
        settings.updateSettings { it.install_location = tmp.newFolder("it's tools").path } // a ' to quote
        install()
        waitFor("231.100")
        configuration()
        rule.onNodeWithText("Copy launch command").performClick()
        // Runs the copied command through sh with an extra argument; the ' in the folder name must
        // survive the command's quoting.
        ProcessBuilder("sh", "-c", "${clipboard.getText()!!.text} /work/p").start().waitFor()
        // /work/p in the data folder's projects.txt shows the command started the tool with its
        // config folder.
        assertTrue(File(tool()!!.settingsModel.intellij!!.dataLocation, "projects.txt").readText().contains("/work/p"))
    }

    @Test
    fun toolPageLinksOpenTheirPages() {
        toolPage("demo-cli", "1.0.10")
        rule.onNodeWithText("Documentation").performClick()
        // The Documentation link opens the feed's docs address.
        waitUntil { opened == listOf("http://127.0.0.1/docs") }
    }

    /** A build of tool "t" in the release channel. */
    private fun t(build: String, major: String = "1", quality: String = "Release", order: Int = 0) = """{"applicationType": "t", "name": "T",
        "version": "$build", "build": "$build", "majorVersion": {"name": "$major"}, "quality": {"name": "$quality", "order": $order}, "launcher": "bin/launcher.sh"}"""

    @Test
    fun toolPageMajorVersionKeepsUpdatesToIt() {
        // Build 2 belongs to major version 2 yet is offered as an update to build 1.
        toolPage("t", "1", feed(t("1"), t("2", major = "2")))
        assertEquals("2", tool("t")!!.defaultUpdate?.feedItem?.build)
        // The last checkbox keeps updates to the installed major version, so 2 is no longer
        // offered.
        rule.onAllNodes(checkboxes).onLast().click()
        waitUntil { tool("t")!!.defaultUpdate == null }
    }

    @Test
    fun toolPageQualityOffersItsBuilds() {
        // Build 2 has RC quality, so the release quality offers no update.
        toolPage("t", "1", feed(t("1"), t("2", quality = "RC", order = 1)))
        assertEquals(null, tool("t")!!.defaultUpdate)
        // Choosing RC offers build 2.
        rule.onNodeWithText("RC").click()
        waitUntil { tool("t")!!.defaultUpdate?.feedItem?.build == "2" }
    }

    @Test
    fun toolPageLogLevelIsPassedToTheTool() {
        toolPage()
        configuration()
        // Opens the log level list, now INFO, and picks DEBUG in its popup.
        rule.onNodeWithText("INFO").performClick()
        rule.onNode(hasText("DEBUG") and hasAnyAncestor(isPopup())).performClick()
        waitUntil { tool()?.settings?.logLevel == "DEBUG" }
        // Launches the tool after the change.
        runBlocking { activateApplication(apps, tool()!!) }
        val log = File(tool()!!.fullPath, "started.log")
        // The launch log's last word is DEBUG.
        waitUntil { log.exists() && log.readText().trim().endsWith(" DEBUG") }
    }

    @Test
    fun toolPageWhatsNewFooterUpdatesTheTool() {
        toolPage()
        clickables()[2].click() // the What's New link, after the logs button
        waitFor("First release.")
        // The footer's update button installs 232.200.
        rule.onNodeWithText("Update to 2023.2").performClick()
        waitUntil { build() == "232.200" }
    }

    @Test
    fun toolIsUninstalledOnlyAfterTheSnackbarConfirms() {
        toolPage()
        fromEnd(hasClickAction()).assertWidthIsAtLeast(1.dp).click() // the uninstall text, clickable though blank
        waitFor("Uninstall Demo IDE?")
        // Asking does not uninstall: the tool stays until the snackbar action.
        assertTrue(tool() != null)
        rule.onNodeWithText("Uninstall").performClick()
        waitUntil { tool() == null }
    }

    @Test
    fun toolPageShellScriptsLinkOpensSettingsAtThatField() {
        toolPage()
        val asked = mutableListOf<Screen>()
        settings.onOpenSettings.subscribe { asked += it } // the window navigates to it
        configuration()
        fromEnd(hasClickAction(), 1).click() // the shell scripts link, before the uninstall text
        // The request names the Settings screen at the shell scripts field.
        waitUntil { asked.singleOrNull()?.id == Screen.Settings(Fields.ShellScripts).id }
        waitUntil { rule.onAllNodes(radios).fetchSemanticsNodes().isNotEmpty() } // Settings' theme
    }
}
