/*
 * Checks that turning autostart on through updateAutostart makes a login entry with an Exec= line
 * appear under .config/autostart in the temporary home, and that turning it off removes the file.
 */
package com.jetbrains.toolbox

import compose.views.settings.components.updateAutostart
import kotlinx.coroutines.runBlocking
import org.junit.Test
import java.io.File

class ServicesTest : ServiceTestBase() {
    @Test
    fun autostartWritesAndRemovesTheLoginEntry() = runBlocking {
        val settingsManager = SettingsManager()
        // Constructed and not kept: the test depends on it reacting to the autostart setting.
        OSIntegrationManager(settingsManager)
        val entry = File(tmp.root, ".config/autostart/devtools-manager.desktop")
        updateAutostart(settingsManager, true)
        waitFor { entry.isFile && entry.readText().contains("Exec=") }
        updateAutostart(settingsManager, false)
        waitFor { !entry.exists() }
    }
}
