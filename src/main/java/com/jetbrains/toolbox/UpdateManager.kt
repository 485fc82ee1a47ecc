/*
 * Updates the app itself. On construction it starts one check and another with every tool update
 * check. A check waits for the user agreement, loads the feed, keeps the newest self entry above
 * the running version in offered and publishes status, and may download at once. update downloads
 * and unpacks that build and stores it with its launcher in ready; installUpdate starts the
 * launcher and exits. publish derives status from offered, ready and hiddenUntil, a time kept in a
 * file that hides the offer.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.system.exitProcess

/** The feed's entries of the app itself have this type. */
const val SELF_APPLICATION_TYPE = "self"

/** The running version: the jar's manifest, else the version of the first build. */
fun runningVersion(): String = UpdateManager::class.java.`package`?.implementationVersion ?: "1.0"

/**
 * Updates the app itself from its entries in the tools feed: checks once the user agreement is accepted and
 * with every check for tool updates, downloads and unpacks the newer build into the data folder, starts it and quits.
 */
class UpdateManager(
    private val applicationManager: ApplicationManager,
    private val settingsManager: SettingsManager,
    private val currentVersion: String = runningVersion(),
    private val dataDir: Path = Path(StandardPaths.getAppLocalDataLocation()),
) {
    /**
     * SupervisorJob so one failing check or download does not cancel later ones in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val hiddenFile = dataDir.resolve("update-hidden-until")
    /**
     * Epoch milliseconds as text; a missing or unparsable file gives 0, which never hides
     * anything.
     */
    private var hiddenUntil = if (hiddenFile.exists()) hiddenFile.readText().trim().toLongOrNull() ?: 0 else 0
    private var offered: RemoteFeedItem? = null
    /** The downloaded build and its launcher: what Restart and Update starts. */
    private var ready: Pair<RemoteFeedItem, File>? = null

    private val statusFlow = MutableStateFlow(UpdateInfo(version = currentVersion))
    val status: StateFlow<UpdateInfo> = statusFlow

    init {
        // Launched into this scope so the check runs on the IO dispatcher rather than in the
        // UI-thread listener.
        applicationManager.onCheckingForUpdates { scope.launch { check() } }
        scope.launch { check() }
    }

    private suspend fun check() {
        // Nothing is fetched before the agreement is accepted; the first check suspends here until
        // then.
        applicationManager.agreement.awaitAccepted()
        val feed = try {
            applicationManager.loadFeed().filter { it.applicationType == SELF_APPLICATION_TYPE }
        } catch (e: Exception) {
            Logger.warn(e) { "Cannot check for an update of the app" }
            // A failed load leaves offered, ready and status as they were.
            return
        }
        // Recomputed on every check and set only when strictly newer: with feed versions 1.2 and
        // 1.3 and version 1.3 running it becomes null, with 1.0 running it is the 1.3 entry.
        offered = feed.maxByOrNull { Version(it.version) }?.takeIf { Version(it.version) > Version(currentVersion) }
        // Exact string match on version; null when the running version is not listed.
        statusFlow.update { it.copy(currentFeedItem = feed.find { item -> item.version == currentVersion }) }
        publish()
        // Automatic updates also respect the hidden period and pass install=true, so the app
        // restarts right after the download.
        if (offered != null && settingsManager.settings.update.installAutomatically && System.currentTimeMillis() >= hiddenUntil) update(true)
    }

    private fun publish() {
        // Hiding clears only the two flags; version and what's new still describe the build.
        val shown = System.currentTimeMillis() >= hiddenUntil
        // A downloaded build outranks a newer offer, so with 1.2 ready and 1.3 offered the status
        // shows 1.2.
        val item = ready?.first ?: offered
        statusFlow.update {
            it.copy(
                version = item?.version ?: currentVersion,
                updateAvailable = offered != null && shown,
                readyToInstall = ready != null && shown,
                whats_new = item?.whatsNew,
            )
        }
    }

    /** Downloads and unpacks the offered build; then installs it when [install] or `update.installAutomatically`. */
    suspend fun update(install: Boolean) {
        val item = offered ?: return
        // A call made while a download runs returns at once.
        if (statusFlow.value.updateRunning) return
        statusFlow.update { it.copy(updateRunning = true) }
        try {
            // Each download fraction is reported as an ActionProgress for the build being fetched.
            val zip = applicationManager.downloadPackage(item) {
                applicationManager.setUpdateState(ActionProgress(i18n.tr("Downloading..."), it, item.build))
            }
            // Unpacks into update/<version> in the data folder; the returned file is the launcher
            // installUpdate starts.
            ready = item to applicationManager.unpackPackage(zip, dataDir.resolve("update").resolve(item.version).toFile(), item)
        } catch (e: Exception) {
            // The finally block still runs for this return, so the progress is cleared and
            // updateRunning reset before the error path ends.
            return applicationManager.showError("Downloading the update ${item.version}", e)
        } finally {
            applicationManager.setUpdateState(null)
            statusFlow.update { it.copy(updateRunning = false) }
            publish()
        }
        // Reached only after a successful unpack.
        if (install || settingsManager.settings.update.installAutomatically) installUpdate()
    }

    /** Starts the downloaded build and quits. */
    fun installUpdate() {
        // Without a downloaded build this does nothing.
        val file = ready?.second ?: return
        try {
            // The launcher runs with its own folder as the working directory.
            ProcessBuilder(file.path).directory(file.parentFile).start()
        } catch (e: Exception) {
            return applicationManager.showError("Starting the update", e)
        }
        // The app quits only once the new process has started; if starting fails it keeps running.
        exitProcess(0)
    }

    /** Hides the offer for [period]. */
    fun hideUpdateFor(period: Duration) {
        // Hiding for Duration.ofDays(1) sets this to now plus 86,400,000 ms.
        hiddenUntil = System.currentTimeMillis() + period.toMillis()
        dataDir.createDirectories()
        // Saved so the hidden period survives a restart.
        hiddenFile.writeText(hiddenUntil.toString())
        // Republishes so the offer disappears at once; nothing re-shows it at expiry, so it
        // returns with the next check or update after that time.
        publish()
    }
}
