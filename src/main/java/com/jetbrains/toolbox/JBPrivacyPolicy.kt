/*
 * Keeps the acceptance flag in a StateFlow seeded from storage, so awaitAccepted returns at once
 * when the flag was already stored and otherwise suspends until accept runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * The user agreement: no other screen shows, and nothing runs by itself, until it is accepted.
 */
class JBPrivacyPolicy(private val storageManager: StorageManager) {
    private val accepted = MutableStateFlow(storageManager.storage.privacyPolicyAccepted)

    fun isAccepted(): Boolean = accepted.value

    /** Returns once the agreement is accepted. */
    suspend fun awaitAccepted() {
        accepted.first { it }
    }

    fun accept() {
        // Storage is updated before the flow flips, so code woken by the flip already sees the
        // flag in storage.
        storageManager.update { it.privacyPolicyAccepted = true }
        accepted.value = true
    }
}
