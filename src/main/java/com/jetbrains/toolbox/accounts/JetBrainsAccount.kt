/*
 * Account records whose defaults let Jackson build them from partial JSON.
 */
package com.jetbrains.toolbox.accounts

data class UserInfo(val fullName: String = "", val email: String = "")

data class JetBrainsAccount(val id: String = "", val userInfo: UserInfo = UserInfo(), val active: Boolean = true)
