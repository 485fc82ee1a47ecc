/*
 * Uses the user.name property for id, name and email.
 */
package com.jetbrains.toolbox.accounts

/**
 * Stands in for the vendor's account sign-in service (browser sign-in against the account server),
 * which cannot be had here: it signs in the local user of this machine; no server is asked.
 */
object AccountSignIn {
    fun signIn(): JetBrainsAccount {
        val user = System.getProperty("user.name")
        return JetBrainsAccount(id = user, userInfo = UserInfo(fullName = user, email = "$user@localhost"))
    }
}
