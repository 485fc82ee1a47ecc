/*
 * Creates one provider of each kind; only the JetBrains provider keeps a file, accounts.json in
 * the data folder, and its account flow is exposed unchanged as accounts.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.StandardPaths
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path
import kotlin.io.path.Path

/**
 * The account providers; accounts are kept in [dataDir].
 */
class AccountManager(dataDir: Path = Path(StandardPaths.getAppLocalDataLocation())) {
    private val jetBrains = JetBrainsAccountProvider(dataDir.resolve("accounts.json"))

    val providers: List<AccountProvider> = listOf(jetBrains, ToolboxEnterpriseAccountProvider(), SpaceAccountProvider())

    val accounts: StateFlow<List<JetBrainsAccount>> = jetBrains.accounts
}
