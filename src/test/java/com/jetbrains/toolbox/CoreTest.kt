/*
 * Unit tests for the settings, storage, version ordering, translation and theme services, each
 * reading and writing only files in a temporary folder. SettingsManager announces changes through
 * listeners that run on the Swing thread, so a test calls flushUi after each update before
 * checking what those listeners collected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.i18n.createI18n
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.xnap.commons.i18n.I18n
import javax.swing.SwingUtilities

class CoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Computed on use, because the folder's root only exists once the rule has set it up for the
     * running test.
     */
    private val settingsFile get() = folder.root.toPath().resolve("settings.json")

    /** Signal listeners run on the UI thread: wait until they ran. */
    private fun flushUi() = SwingUtilities.invokeAndWait {}

    @Test
    fun settingsAreSavedAndEveryChangeIsAnnounced() {
        val manager = SettingsManager(settingsFile)
        val changes = mutableListOf<Pair<SelfSettings, SelfSettings>>()
        val locales = mutableListOf<I18n>()
        manager.settingsChanged { changes += it }
        manager.onLocaleChanged { locales += it }

        // This update changes the port and a default open item but not the language, so exactly
        // one old/new pair arrives and no locale event.
        manager.updateSettings { it.proxy.port = 8080; it.setDefaultOpenItem("/work/p", "idea", "release") }
        flushUi()
        val (old, new) = changes.single()
        assertEquals(0, old.proxy.port)
        assertEquals(8080, new.proxy.port)
        assertTrue(locales.isEmpty())

        // Only a language change raises onLocaleChanged, once.
        manager.updateSettings { it.ui.language = UILanguage.English }
        flushUi()
        assertEquals(1, locales.size)

        // Edits to the copy stay out of manager.settings until setSettingsCopy hands the copy
        // back.
        val copy = manager.getSettingsCopy(true)
        copy.autostart = true
        assertFalse(manager.settings.autostart)
        manager.setSettingsCopy(copy)
        // A second manager reading the same file sees equal settings, which proves setSettingsCopy
        // saved them.
        assertEquals(manager.settings, SettingsManager(settingsFile).settings)
    }

    @Test
    fun storageIsSavedAndReadBack() {
        val file = folder.root.toPath().resolve("storage.json")
        val manager = StorageManager(file)
        manager.update { it.selectedMainPageTab = Tab.Projects; it.displayOnlineTools = false; it.lastShownWhatsNewVersion = "2.1" }
        // accept() writes through the same StorageManager, so a policy built on the reloaded
        // storage reports it as accepted.
        JBPrivacyPolicy(manager).accept()

        val reloaded = StorageManager(file)
        assertEquals(Tab.Projects, reloaded.storage.selectedMainPageTab)
        assertFalse(reloaded.storage.displayOnlineTools)
        // Never set above, so true here shows the default survives saving and reloading.
        assertTrue(reloaded.storage.displayAvailableTools)
        assertEquals("2.1", reloaded.storage.lastShownWhatsNewVersion)
        assertTrue(JBPrivacyPolicy(reloaded).isAccepted())
    }

    @Test
    fun versionsAreOrderedByTheirNumbers() {
        assertTrue(Version("1.9") < Version("1.10"))
        assertTrue(Version("2024.1") < Version("2024.1.1"))
        assertEquals(0, Version("2.0").compareTo(Version("2")))
        assertTrue(Version("") < Version("1"))
        assertEquals(0, Version("").compareTo(Version("")))
    }

    @Test
    fun traPutsNamedValuesInPlace() {
        val i18n = createI18n(UILanguage.English)
        assertEquals("Update to 2.0 (build 231)", i18n.tra("Update to {version} (build {build})", "version" to "2.0", "build" to 231))
    }

    @Test
    fun themeFollowsTheSettingsAtOnce() {
        val settingsManager = SettingsManager(settingsFile)
        val themeManager = ThemeManagerImpl(settingsManager)
        assertFalse(themeManager.isDarkTheme())
        settingsManager.updateSettings { it.ui.theme = Theme.Dark }
        flushUi()
        assertTrue(themeManager.isDarkTheme())
    }
}
