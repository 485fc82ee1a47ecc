/*
 * Base for account sources, identified by their concrete class's name.
 */
package com.jetbrains.toolbox.accounts

/**
 * A source of accounts the user can sign in with; [AccountManager.providers] lists one of each kind.
 */
abstract class AccountProvider {
    /**
     * The runtime class's simple name, such as "SpaceAccountProvider".
     */
    val id: String
        get() = javaClass.simpleName
}

class ToolboxEnterpriseAccountProvider : AccountProvider()

class SpaceAccountProvider : AccountProvider()
