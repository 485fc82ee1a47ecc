package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager

/**
 * The user agreement: no other screen shows until it is accepted.
 */
class JBPrivacyPolicy(private val storageManager: StorageManager) {
    fun isAccepted(): Boolean = storageManager.storage.privacyPolicyAccepted

    fun accept() {
        storageManager.update { it.privacyPolicyAccepted = true }
    }
}
