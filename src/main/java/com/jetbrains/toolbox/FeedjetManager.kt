/*
 * Carries an install proposal to the UI and then to the installer. proposeInstall picks one feed
 * build and hands it to propose, which stores it as pending and emits it through the proposals
 * Signal. proposeInstallItem subscribes a listener and, when a proposal is pending, clears it and
 * emits it again on the main dispatcher, so a UI that subscribes late still sees it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Installs proposed from outside the window (e.g. the program's arguments): [propose] shows the proposal,
 * [installFeedjet] installs it once the user accepts.
 */
class FeedjetManager(private val applicationManager: ApplicationManager) {
    private val proposals = Signal<RemoteFeedItem>()
    /**
     * Set by every propose and cleared only by the next subscribe, so it holds the latest
     * proposal, not a queue: two proposals made before anyone listens replay only the second.
     */
    private var pending: RemoteFeedItem? = null

    /** Calls [listener] with each proposed item, first with one proposed before anyone listened. */
    fun proposeInstallItem(listener: suspend (RemoteFeedItem) -> Unit): Subscription<RemoteFeedItem> =
        proposals.subscribe(listener).also { pending?.let { pending = null; CoroutineScope(Dispatchers.Main).launch { proposals.emit(it) } } }

    fun propose(item: RemoteFeedItem) {
        pending = item
        proposals.emit(item)
    }

    /** Proposes the newest feed build of [applicationType] (or its [build]), of its release channel where it has one. */
    suspend fun proposeInstall(applicationType: String, build: String? = null) {
        val item = try {
            // A release-channel build beats any other, then the higher Version wins: with 2.1 on
            // "eap" and 2.0 on "release" the result is 2.0, and with no release build the newest
            // build is taken.
            applicationManager.loadFeed().filter { it.applicationType == applicationType && (build == null || it.build == build) }
                .maxWithOrNull(compareBy({ it.channel == "release" }, { Version(it.build) }))
        } catch (e: Exception) {
            Logger.warn(e) { "Cannot load the tools feed" }
            null
        }
        // A feed that cannot load also reaches here with a null item, so this warning follows the
        // load warning.
        if (item == null) Logger.warn { "$applicationType ${build ?: ""} is not in the tools feed" } else propose(item)
    }

    /**
     * Installs the exact type and build of the accepted proposal, even if the feed has a newer
     * build by then.
     */
    suspend fun installFeedjet(item: RemoteFeedItem) = applicationManager.installApplication(item.applicationType, item.build)
}
