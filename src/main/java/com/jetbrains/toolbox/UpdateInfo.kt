package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.WhatsNew

/**
 * The app's own update: [version] is the one offered (the running one when there is none);
 * [readyToInstall] once it is downloaded; [currentFeedItem] is the feed's entry of the running version.
 */
data class UpdateInfo(
    val version: String = "",
    val updateAvailable: Boolean = false,
    val updateRunning: Boolean = false,
    val readyToInstall: Boolean = false,
    val currentFeedItem: RemoteFeedItem? = null,
    val whats_new: WhatsNew? = null,
)
