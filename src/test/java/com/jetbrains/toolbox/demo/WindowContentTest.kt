/*
 * Each test calls start with its own feed choice: none, the default folder, a temporary feed from
 * feed, or a copy to publish into. It then waits on visible texts or service state, because
 * loading, installing and dialogs finish asynchronously. A test changes the feed by rewriting
 * feed.json in the served folder and pressing Ctrl/Cmd+R to check again.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.applyProgramArguments
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.event.KeyEvent.VK_COMMA
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_R
import java.awt.event.KeyEvent.VK_U
import java.io.File

/** The window's content: the agreement, hotkeys, proposals, the snackbar, modal actions, update checks and alerts. */
class WindowContentTest : AppTest() {
    /**
     * A getter, so it always reflects what the content has registered so far.
     */
    private val shortcuts get() = appWindow.shortcuts

    @Test
    fun agreementComesFirstAndNothingLoadsOrUpdatesBeforeAccept() {
        start(accepted = false)
        waitFor("By choosing Accept")
        assertTrue(shortcuts.isEmpty())
        val loaded = { apps.state.value.remote.isNotEmpty() || window.updateManager.status.value.currentFeedItem != null }
        assertTrue(runCatching { rule.waitUntil(1_500, loaded) }.isFailure)
        rule.onNodeWithText("Accept").performClick()
        waitFor("By choosing Accept", shown = false)
        assertTrue(window.jbPrivacyPolicy.isAccepted())
        waitUntil { shortcuts.isNotEmpty() && loaded() && window.updateManager.status.value.updateAvailable }
    }

    @Test
    fun proposalWaitsUntilTheAgreementIsAccepted() {
        start(feed = null, accepted = false)
        window.configManager.propose(SignedEnterpriseConfig("org.properties", mapOf("ui.theme" to "Dark")))
        waitFor("By choosing Accept")
        rule.onNodeWithText("Accept").performClick()
        waitFor("ui.theme")
    }

    @Test
    fun settingsAreReachedAndLeftWithBackHotkeyAndBackLink() {
        start(feed = null)
        waitFor("Settings", shown = false)
        press(VK_COMMA, command = true)
        waitFor("Settings")
        press(VK_ESCAPE)
        waitFor("Settings", shown = false)
        press(VK_COMMA, command = true)
        waitFor("Settings")
        rule.onNodeWithText("Tools").performClick()
        waitFor("Settings", shown = false)
    }

    @Test
    fun snackbarConfirmsOnlyWithItsAction() = runBlocking {
        start(feed = null)
        val snackbars = window.snackbarManager
        val dismissed = GlobalScope.async { snackbars.showSnackbar(SnackbarInfo.confirmUninstall("Tool A")) }
        waitFor("Tool A")
        rule.onNodeWithContentDescription("Dismiss").performClick()
        assertEquals(false, dismissed.await())
        val confirmed = GlobalScope.async { snackbars.showSnackbar(SnackbarInfo.confirmUninstall("Tool B")) }
        waitFor("Tool B")
        rule.onNodeWithText("Uninstall").performClick()
        assertEquals(true, confirmed.await())
        rule.waitUntil { rule.onAllNodesWithContentDescription("Dismiss").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun modalActionIsShownUntilItFinishes() {
        start(feed = null)
        window.settingsManager.onModalActionProgress.emit("Moving tools")
        waitFor("Moving tools")
        press(VK_ESCAPE)
        waitFor("Moving tools")
        window.settingsManager.onModalActionFinished.emit(Unit)
        waitFor("Moving tools", shown = false)
    }

    @Test
    fun configurationGivenAsArgumentIsShownAndAppliedOnAccept() {
        start(feed = null)
        val url = "http://127.0.0.1:1/feed.json"
        val file = tmp.newFile("org.properties").apply { writeText("internal.feedUrl=$url\n") }
        applyProgramArguments(arrayOf("--config", file.path), window.configManager, window.feedjetManager)
        waitFor("internal.feedUrl")
        rule.onNodeWithText(url).assertExists()
        rule.onNodeWithText("Accept").performClick()
        waitFor("internal.feedUrl", shown = false)
        assertEquals(url, SettingsManager().settings.internal.feedUrl)
    }

    @Test
    fun configurationThatCannotBeReadOrHasAWrongValueEndsInTheAlert() {
        start(feed = null)
        val malformed = tmp.newFile("malformed.properties").apply { writeText("bad=\\u12\n") }
        applyProgramArguments(arrayOf("--config", malformed.path), window.configManager, window.feedjetManager)
        waitFor("malformed.properties")
        dismissAlert()
        waitFor("malformed.properties", shown = false)
        // This file can be read, but Purple is not a valid theme. After Accept the alert names the
        // value and the saved theme stays Auto.
        val file = tmp.newFile("org.properties").apply { writeText("ui.theme=Purple\n") }
        applyProgramArguments(arrayOf("--config", file.path), window.configManager, window.feedjetManager)
        waitFor("ui.theme")
        rule.onNodeWithText("Accept").performClick()
        waitUntil { apps.state.value.alert?.contains("Purple") == true }
        assertEquals(Theme.Auto, SettingsManager().settings.ui.theme)
    }

    @Test
    fun checkForUpdatesFindsANewlyPublishedBuild() {
        // Builds a feed entry whose version and build are both the given string.
        val entry = { build: String -> """{"applicationType": "t", "name": "T", "version": "$build", "build": "$build", "launcher": "bin/launcher.sh"}""" }
        val feed = feed(entry("1"))
        start(feed = feed)
        install("t", "1")
        // Build 2 is published after build 1 was installed, so only the check triggered by the key
        // press below can find it.
        File(feed, "feed.json").writeText("[${entry("1")}, ${entry("2")}]")
        press(VK_R, command = true)
        waitUntil { tool("t")?.defaultUpdate?.feedItem?.build == "2" }
        waitFor("Update")
    }

    @Test
    fun checkForUpdatesSaysWhenTheFeedCannotBeRead() {
        // feed() writes an empty array, so start succeeds. Deleting the file afterwards makes the
        // next check fail.
        val feed = feed()
        start(feed = feed)
        File(feed, "feed.json").delete()
        press(VK_R, command = true)
        waitFor("Loading the tools feed failed")
    }

    @Test
    fun selfUpdateIsOfferedAsTheBuildItStartsAndHiddenByRemindMe() {
        val feed = stubFeedCopy()
        start(feed = feed)
        waitUntil { window.updateManager.status.value.updateAvailable }
        press(VK_U, command = true)
        waitFor("Version 1.1 is ready to install")
        assertTrue(File(tmp.root, ".local/share/devtools-manager/update/1.1/bin/launcher.sh").canExecute())
        // Marked brokenPackage; the wait below expects its download to fail.
        publish(feed, """{"applicationType": "self", "name": "Tools manager", "version": "1.2", "build": "1.2", "launcher": "bin/launcher.sh",
            "brokenPackage": true}""")
        settings.updateSettings { it.update.installAutomatically = true }
        press(VK_R, command = true) // offers 1.2, fails to download it and would start 1.1 and quit
        waitFor("Downloading the update 1.2 failed")
        waitFor("Version 1.1 is ready to install")
        dismissAlert()
        rule.onNodeWithText("Remind me", substring = true).performClick()
        waitFor("Version 1.1 is ready to install", shown = false)
        press(VK_R, command = true) // nothing is downloaded by itself while hidden
        assertTrue(runCatching { rule.waitUntil(2_000) { apps.state.value.alert != null } }.isFailure)
    }

    @Test
    fun appWhatsNewOpensFromTheHeaderOnce() {
        start(feed = feed("""{"applicationType": "self", "name": "App", "version": "1.0", "build": "1.0", "whatsNew": {"fullHtml": "<p>This version.</p>"}}"""))
        waitUntil { window.updateManager.status.value.currentFeedItem != null }
        // Index 0 is the first clickable node, in the header. Opening the page must store 1.0 as
        // the last shown version on disk.
        rule.onAllNodes(hasClickAction())[0].performClick() // the first of the header
        waitFor("This version.")
        assertEquals("1.0", StorageManager().lastShownVersion)
    }

    @Test
    fun failedInstallShowsAnAlertUntilOk() {
        start()
        rule.onNode(hasText("Install") and hasAnyAncestor(hasAnyChild(hasText("Broken Tool"))), true).performClick()
        waitFor("Install failed")
        dismissAlert()
        waitFor("Install failed", shown = false)
        assertEquals(null, tool("demo-broken"))
    }
}
