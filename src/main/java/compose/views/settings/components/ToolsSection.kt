/*
 * Renders the collapsible Tools section of the settings page: automatic updates, the install
 * location, the build history toggle, the macOS Dock restart toggle and shell script generation.
 * Its labels come from two string tables. Both are built once when the file loads, each from
 * length-prefixed chunks that are un-masked with an XOR that depends on position. Current settings
 * come from composition locals. Most edits go through small handler classes that launch
 * updateSettings; the install location goes to the application manager, and the history toggle
 * updates settings inline.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSShellLaunchersPathResolver
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager

import compose.appSettings
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.PathInput
import compose.views.settings.relocateOnInit

/**
 * Both tables are top-level vals, so they are built during file initialisation, before
 * ToolsSection first indexes them.
 */
private val strings = buildStrings()

private val innerStrings = buildInnerStrings()

// Decodes the section's string table, read in two length-prefixed parts with their own keys.
private fun buildStrings(): Array<String> {
    // Slots the loop does not reach keep their initial non-null value, which lets the unchecked
    // cast at the end hold.
    val result = Array<String?>(6) { "" }
    var index = 0
    var data = ""
    var length = data.length
    // This is only the first chunk's length; each later chunk's length is read from the char just
    // before that chunk.
    var chunkLength = '\u001c'.code
    var key = 30
    var secondPart = false
    // pos starts at -1 because each pass first steps over a length char. For example, with a first
    // length of 3, the first pass reads data[0..3), pos becomes 3, data[3] gives the next length,
    // and the next pass starts at 4.
    var pos = -1
    while (data.isNotEmpty()) {
        pos++
        result[index++] = decodeString(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        // When the second part is used up the loop ends; after the first part, it reloads with the
        // second part's own first length and key.
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '\u0005'.code
        key = 53
        secondPart = true
        pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Only a single-char chunk gets this extra XOR before the shared decoding; longer chunks pass
 * through unchanged.
 */
private fun toChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x38).toChar()
    }
    return cs
}

/**
 * Each char is XORed with key xor a mask chosen by its index mod 7, so the mask repeats every
 * seven chars; index 9, for example, uses the same mask as index 2. Results are interned, so equal
 * strings share one instance.
 */
private fun decodeString(key: Int, cs: CharArray): String {
    for (j in cs.indices) {
        val mask = when (j % 7) {
            0 -> 34
            1 -> 30
            2 -> 31
            3 -> 26
            4 -> 123
            5 -> 43
            else -> 56
        }
        cs[j] = (cs[j].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}

// Decodes the string table of the section's content, read in two length-prefixed parts with their own keys.
private fun buildInnerStrings(): Array<String> {
    // Same chunk layout as buildStrings, with nineteen slots and its own first lengths and keys.
    val result = Array<String?>(19) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 'V'.code
    var key = 44
    var secondPart = false
    var pos = -1
    while (data.isNotEmpty()) {
        pos++
        result[index++] = decodeInnerString(key, toInnerChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = '\u0018'.code
        key = 22
        secondPart = true
        pos = -1
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Pairs only with decodeInnerString; its constants differ from toChars, so mixing helpers across
 * tables would yield different text.
 */
private fun toInnerChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x24).toChar()
    }
    return cs
}

private fun decodeInnerString(key: Int, cs: CharArray): String {
    for (j in cs.indices) {
        val mask = when (j % 7) {
            0 -> 38
            1 -> 27
            2 -> 29
            3 -> 73
            4 -> 121
            5 -> 28
            else -> 36
        }
        cs[j] = (cs[j].code xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}

@Composable
fun ToolsSection(
    expanded: Boolean = false,
    revealOnInit: Boolean = false,
    onClick: () -> Unit,
) {
    val settings = appSettings.current
    val settingsManager = localSettingsManager.current

    val i18n = localI18n.current
    val modifier = if (revealOnInit) Modifier.relocateOnInit() else Modifier

    // Table entries are passed to i18n.tr as message keys, so the shown title is their
    // translation.
    CollapsibleSection(i18n.tr(strings[4]),expanded = expanded, onClick = onClick, modifier = modifier) {
        val applicationManager = localApplicationManager.current



        // The toggle hands the new value to UpdateAllAutomaticallyHandler, which saves it in a
        // background coroutine.
        BooleanPreference(i18n.tr(innerStrings[11]), settings.tools.updateAllAutomatically, UpdateAllAutomaticallyHandler(settingsManager))

        val appLocalDataLocation = StandardPaths.getAppLocalDataLocation()
        // A null or empty install_location both fall back to the app's local data folder. Edits go
        // to applicationManager.setLocationPath, not to updateSettings.
        PathInput(
            value = settings.install_location?.ifEmpty { appLocalDataLocation } ?: appLocalDataLocation,
            label = i18n.tr(innerStrings[10]),
            onChange = applicationManager::setLocationPath,
            description = i18n.tr(innerStrings[4]),
            emptyText = appLocalDataLocation
        )


        // The toggle reads as on while channelHistory is at most 1. Turning it on stores 1 and
        // turning it off stores 2, so a stored 0 also shows as on.
        BooleanPreference(i18n.tr(innerStrings[12]),settings.channelHistory <= 1, { newValue ->
            settingsManager.updateSettings {
                it.channelHistory = if(newValue) 1 else 2
            }
        }){ ToolsSectionDescriptionContent(settings, i18n, applicationManager)(this)
        }

        // The Dock restart toggle is composed only on macOS; on other systems the setting cannot
        // be seen or changed here.
        if (OS.isMac()) {
            BooleanPreference(i18n.tr(innerStrings[17]), settings.tools.restartDockWhenUpdated,
                { newValue ->
                settingsManager.updateSettings(ToolsSectionRestartDockSetter(newValue))
            }, description = i18n.tr(innerStrings[5]))

        }

        BooleanPreference(i18n.tr(innerStrings[2]), settings.shellScripts.enabled, ShellScriptsEnabledHandler(settingsManager))
        // The script location field appears only while scripts are enabled, and its edits go
        // through LocationHandler.
        if (settings.shellScripts.enabled) {
            // If the resolver finds no target folder, the fallback is empty text, which also
            // serves as the field's empty-state text.
            val default = OSShellLaunchersPathResolver().resolveShellLinksTargetFolder() ?: ""

            PathInput(
                value = settings.shellScripts.location?.ifEmpty { default } ?: default,
                label = i18n.tr(innerStrings[8]),
                onChange = LocationHandler(settingsManager),
                description = i18n.tr(innerStrings[3]),
                emptyText = default,
                listDescription = i18n.tr(innerStrings[9])
            )
        }

    }
}
