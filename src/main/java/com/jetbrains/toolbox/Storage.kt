package com.jetbrains.toolbox

/**
 * The UI's state kept between starts, see [com.jetbrains.toolbox.manager.StorageManager].
 */
class Storage {
    var selectedMainPageTab: Tab = Tab.Tools
    var lastShownWhatsNewVersion: String? = null
    var privacyPolicyAccepted: Boolean = false

    @JvmField
    var displayManuallyInstalledTools: Boolean = true

    @JvmField
    var displayAvailableTools: Boolean = true

    @JvmField
    var displayOnlineTools: Boolean = true

    fun setDisplayManuallyInstalledTools(value: Boolean) {
        displayManuallyInstalledTools = value
    }

    fun setDisplayAvailableTools(value: Boolean) {
        displayAvailableTools = value
    }

    fun setDisplayOnlineTools(value: Boolean) {
        displayOnlineTools = value
    }
}
