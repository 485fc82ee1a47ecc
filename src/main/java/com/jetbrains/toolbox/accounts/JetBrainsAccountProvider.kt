/*
 * Loads the stored accounts and the primary account's id once at construction and keeps them in
 * two flows. Every login, logout or switch updates the flows first and then writes both back to
 * the file on the IO dispatcher.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.readJson
import com.jetbrains.toolbox.writeJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * The signed-in accounts, kept in [file]; sign-in goes through [AccountSignIn].
 */
class JetBrainsAccountProvider(private val file: Path) : AccountProvider() {
    data class Stored(val accounts: List<JetBrainsAccount> = emptyList(), val primary: String? = null)

    private val stored: Stored = readJson(file) { Stored() }
    private val accountsFlow = MutableStateFlow(stored.accounts)
    /**
     * The primary is stored by id; an id missing from the list gives no primary.
     */
    private val primaryFlow = MutableStateFlow(stored.accounts.find { it.id == stored.primary })

    val accounts: StateFlow<List<JetBrainsAccount>> = accountsFlow
    val primaryAccount: StateFlow<JetBrainsAccount?> = primaryFlow

    suspend fun login() {
        val account = withContext(Dispatchers.IO) { AccountSignIn.signIn() }
        // Signing in again replaces the entry with the same id and moves it to the end: with [a,
        // b], signing in as a gives [b, a].
        accountsFlow.value = accountsFlow.value.filter { it.id != account.id } + account
        primaryFlow.value = account
        save()
    }

    suspend fun logout(account: JetBrainsAccount) {
        accountsFlow.value = accountsFlow.value.filter { it.id != account.id }
        // Removing the primary promotes the first remaining account, or null when none is left.
        if (primaryFlow.value?.id == account.id) primaryFlow.value = accountsFlow.value.firstOrNull()
        save()
    }

    suspend fun switchAccount(account: JetBrainsAccount) {
        // An account not in the list returns before anything is saved.
        primaryFlow.value = accountsFlow.value.find { it.id == account.id } ?: return
        save()
    }

    private suspend fun save() = withContext(Dispatchers.IO) {
        writeJson(file, Stored(accountsFlow.value, primaryFlow.value?.id))
    }
}
