/*
 * Defaults when nothing is stored: the Tools tab, agreement not accepted, and all three tool
 * sections shown.
 */
package com.jetbrains.toolbox

/**
 * The UI's state kept between starts, see [com.jetbrains.toolbox.manager.StorageManager].
 */
class Storage {
    var selectedMainPageTab: Tab = Tab.Tools
    var lastShownWhatsNewVersion: String? = null
    var privacyPolicyAccepted: Boolean = false
    var displayManuallyInstalledTools: Boolean = true
    var displayAvailableTools: Boolean = true
    var displayOnlineTools: Boolean = true
}
