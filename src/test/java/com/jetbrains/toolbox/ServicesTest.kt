package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import com.jetbrains.toolbox.manager.StorageManager
import compose.views.settings.components.updateAutostart
import feedserver.startFeedServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.jba
import java.io.File
import java.time.Duration

class ServicesTest : ServiceTestBase() {
    @Test
    fun loginIsKeptAndLogoutRemovesIt() = runBlocking {
        val jba = AccountManager(tmp.root.toPath()).jba
        jba.login()
        assertEquals(System.getProperty("user.name"), jba.primaryAccount.value?.userInfo?.fullName)
        val again = AccountManager(tmp.root.toPath()).jba
        assertEquals(jba.primaryAccount.value, again.primaryAccount.value)
        again.logout(again.primaryAccount.value!!)
        assertTrue(again.accounts.value.isEmpty())
        assertNull(again.primaryAccount.value)
    }

    @Test
    fun newerFeedEntryIsDownloadedAndCanBeHidden() = runBlocking {
        val settingsManager = settings()
        val updates = UpdateManager(ApplicationManager(settingsManager), settingsManager, "1.0", tmp.root.toPath())
        val info = withTimeout(10_000) { updates.status.first { it.updateAvailable } }
        assertEquals("1.1", info.version)
        assertEquals("1.0", info.currentFeedItem?.version)
        updates.update(false)
        assertTrue(updates.status.value.readyToInstall)
        assertTrue(File(tmp.root, "update/1.1/bin/launcher.sh").canExecute())
        updates.hideUpdateFor(Duration.ofHours(1))
        assertFalse(updates.status.value.updateAvailable)
    }

    @Test
    fun argumentsProposeAnInstallAndAConfig() = runBlocking {
        val settingsManager = settings()
        val feedjet = FeedjetManager(ApplicationManager(settingsManager))
        val configs = EnterpriseConfigManager(settingsManager, ApplicationManager(settingsManager))
        val file = tmp.newFile("org.properties").apply { writeText("internal.feedUrl=http://127.0.0.1:1/f.json\n") }
        applyProgramArguments(arrayOf("--install", "demo-cli", "--config", file.path), configs, feedjet)
        val install = CompletableDeferred<RemoteFeedItem>()
        feedjet.proposeInstallItem { install.complete(it) } // the window subscribes after the start
        assertEquals("1.1.20", withTimeout(10_000) { install.await() }.build)
        val config = CompletableDeferred<SignedEnterpriseConfig>()
        configs.proposeConfig { config.complete(it) }
        configs.accept(withTimeout(10_000) { config.await() })
        assertEquals("http://127.0.0.1:1/f.json", SettingsManager().settings.internal.feedUrl)
    }

    @Test
    fun autostartWritesAndRemovesTheLoginEntry() = runBlocking {
        val settingsManager = SettingsManager()
        OSIntegrationManager(settingsManager)
        val entry = File(tmp.root, ".config/autostart/devtools-manager.desktop")
        updateAutostart(settingsManager, true)
        waitFor { entry.isFile && entry.readText().contains("Exec=") }
        updateAutostart(settingsManager, false)
        waitFor { !entry.exists() }
    }

    @Test
    fun nothingUpdatesByItselfBeforeTheAgreementIsAccepted() = runBlocking {
        val settingsManager = settings()
        val agreement = JBPrivacyPolicy(StorageManager())
        val apps = ApplicationManager(settingsManager, agreement)
        val updates = UpdateManager(apps, settingsManager, "1.0", tmp.root.toPath())
        delay(1_500)
        assertTrue(apps.state.value.remote.isEmpty())
        assertNull(updates.status.value.currentFeedItem)
        agreement.accept()
        withTimeout(10_000) { updates.status.first { it.updateAvailable } }
        waitFor { apps.state.value.remote.isNotEmpty() }
    }

    @Test
    fun automaticSelfUpdateWaitsAfterRemindMeAndReportsAPackageWithoutLauncher() = runBlocking {
        val feed = tmp.newFolder("feed").also { File("stubs/feed").copyRecursively(it) }
        File(feed, "feed.json").apply { writeText(readText().replace("\"build\": \"1.1\",", "\"build\": \"1.1\", \"brokenPackage\": true,")) }
        server.stop(0)
        server = startFeedServer(0, feed)
        val settingsManager = settings()
        val apps = ApplicationManager(settingsManager)
        val first = UpdateManager(apps, settingsManager, "1.0", tmp.root.toPath())
        withTimeout(10_000) { first.status.first { it.updateAvailable } }
        first.hideUpdateFor(Duration.ofHours(1))
        settingsManager.updateSettings { it.update.installAutomatically = true }
        val hidden = UpdateManager(apps, settingsManager, "1.0", tmp.root.toPath())
        withTimeout(10_000) { hidden.status.first { it.currentFeedItem != null } }
        delay(1_000)
        assertNull(apps.state.value.alert)
        File(tmp.root, "update-hidden-until").delete()
        val shown = UpdateManager(apps, settingsManager, "1.0", tmp.root.toPath())
        waitFor { apps.state.value.alert != null }
        assertFalse(shown.status.value.readyToInstall)
    }

    @Test
    fun installArgumentProposesTheReleaseChannel() = runBlocking {
        val apps = ApplicationManager(settings())
        val feedjet = FeedjetManager(apps)
        applyProgramArguments(arrayOf("--install", "demo-ide"), EnterpriseConfigManager(SettingsManager(), apps), feedjet)
        val install = CompletableDeferred<RemoteFeedItem>()
        feedjet.proposeInstallItem { install.complete(it) }
        assertEquals("232.200", withTimeout(10_000) { install.await() }.build)
    }

    @Test
    fun unreadableConfigOrAWrongValueEndsInTheAlert() {
        val settingsManager = settings()
        val apps = ApplicationManager(settingsManager)
        val configs = EnterpriseConfigManager(settingsManager, apps)
        applyProgramArguments(arrayOf("--config", File(tmp.root, "missing.properties").path), configs, FeedjetManager(apps))
        assertTrue(apps.state.value.alert!!.contains("missing.properties"))
        apps.clearAlert()
        configs.accept(SignedEnterpriseConfig("org.properties", mapOf("ui.theme" to "Purple")))
        assertTrue(apps.state.value.alert!!.contains("Purple"))
        assertEquals(Theme.Auto, SettingsManager().settings.ui.theme)
    }
}
