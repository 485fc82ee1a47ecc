/*
 * Scans the arguments in adjacent pairs and acts on the recognised names; each install proposal
 * loads the feed in its own IO coroutine, so this returns before any feed is read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Proposes what the program's arguments name: `--config <file>` an organisation's configuration,
 * `--install <tool type>` a tool to install (its newest build in the feed).
 */
fun applyProgramArguments(args: Array<String>, configManager: EnterpriseConfigManager, feedjetManager: FeedjetManager) {
    // Every adjacent pair is checked, so for "--install a --config b.json" the pair ("a",
    // "--config") matches nothing and is skipped, and a trailing name with no value is dropped.
    args.toList().zipWithNext().forEach { (name, value) ->
        when (name) {
            "--config" -> configManager.propose(value)
            "--install" -> CoroutineScope(Dispatchers.IO).launch { feedjetManager.proposeInstall(value) }
        }
    }
}
