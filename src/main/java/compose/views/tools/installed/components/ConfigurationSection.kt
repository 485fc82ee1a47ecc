/*
 * Renders the configuration settings for one installed tool as a collapsible section, and reports
 * each expansion of that section as a statistics event. Each field hands the tool model to a child
 * composable and sends user changes to the application manager for that tool. The run-as-admin
 * toggle appears only on Windows. The VM options, data location, launch command and shell-script
 * fields appear only when the settings model carries `intellij` settings. Labels are translated
 * from two string tables that are decoded once, when the file is loaded.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.skiko.OS as DesktopPlatform
import androidx.compose.ui.platform.LocalDesktopPlatform
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.localStatisticsManager
import compose.appSettings
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.PathInput
import compose.components.form.defaultFieldPaddings
import jewel.unit

/**
 * Decoded once at class load; STRINGS[0] is the only entry read, which is within the size of 6.
 */
private val STRINGS = decodeStrings(
    6, intArrayOf(103, 16, 92, 123, 60, 22, 98), 0x62,
    EncodedPart("", 13, 50),
    EncodedPart("", 24, 124)
)

/**
 * Below, indices 0, 2, 5, 9 and 11 are read, and all of them are within the size of 12.
 */
private val SECTION_STRINGS = decodeStrings(
    12, intArrayOf(94, 14, 115, 29, 69, 1, 29), 0x1d,
    EncodedPart("", 7, 40),
    EncodedPart("", 31, 67)
)

/**
 * Reads settings, statistics and i18n once at the top, so the nested lambdas capture these same
 * instances.
 */
@Composable
fun ConfigurationSection(toolState: ApplicationManagerModelLocalEntryModel) {
    val settings = appSettings.current
    val statistics = localStatisticsManager.current
    val i18n = localI18n.current

    // The generator passed back by the section is combined with ExpandSection and the
    // Configuration section into a single event under the ToolSettings counter.
    CollapsibleSection(
        title = i18n.tr(STRINGS[0]),
        onStatisticsEvent = { generator ->
            statistics.event(
                Counters.UI.ToolSettings,
                EventAction.ExpandSection + generator + EventSection.Configuration
            )
        }
    ) {
        val osIntegration = LocalOsIntegration.current
        val applicationManager = localApplicationManager.current

        // Default field paddings without the top padding
        Field(
            paddings = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = defaultFieldPaddings.calculateBottomPadding()
            ),
            content = {
                InternalLogLevelSelect(
                    settings = toolState.settings,
                    i18n = i18n,
                    onApply = { logLevel ->
                        applicationManager.logLevelChange(toolState, logLevel)
                    }
                )
            }
        )

        // Channel field: a badge sits beside the label, action buttons sit beside the field, and
        // the channel select is the body.
        Field(
            infoText = i18n.tr(SECTION_STRINGS[11]),
            labelSuffix = {
                ChannelBadge(toolState, i18n)
            },
            buttons = {
                ChannelButtons(toolState, i18n, osIntegration)
            },
            content = {
                ChannelSelect(toolState)
            }
        )

        // When settings is null, the checkbox shows unchecked rather than failing.
        if (LocalDesktopPlatform.current == DesktopPlatform.Windows) {
            BooleanPreference(
                value = toolState.settings?.runAsAdmin ?: false,
                onValueChange = { enabled ->
                    applicationManager.setRunAsAdmin(toolState, enabled)
                },
                text = i18n.tr(SECTION_STRINGS[5])
            )
        }

        // remember keeps showVmOptions across recompositions, starting expanded, while this let
        // block stays in the composition.
        toolState.settingsModel.intellij?.let { intellijSettings ->
            var showVmOptions by remember { mutableStateOf(true) }

            // The default heap size is converted to megabytes before it is formatted into the
            // label.
            Field(
                label = i18n.tr(SECTION_STRINGS[9], normalizeXmx(intellijSettings.defaultXmx)),
                content = {
                    VmOptionsEditor(
                        i18n = i18n,
                        intellij = intellijSettings,
                        expanded = showVmOptions,
                        onExpandedChange = { showVmOptions = it },
                        applicationManager = applicationManager,
                        tool = toolState
                    )
                }
            )

            PathInput(
                value = intellijSettings.dataLocation,
                onChange = { path ->
                    if (path != intellijSettings.dataLocation) {
                        // The manager is called only for a path that differs from the current one,
                        // so re-entering the same location does not trigger dataFolderChanged.
                        applicationManager.dataFolderChanged(toolState, path)
                    }
                },
                description = i18n.tr(SECTION_STRINGS[2]),
                label = i18n.tr(SECTION_STRINGS[0])
            )

            Field(
                buttons = {
                    LaunchCommandButton(toolState, i18n, statistics, applicationManager, osIntegration)
                },
                content = {
                    LaunchCommandDescription(i18n)
                }
            )

            if (toolState.settingsModel.intellij != null) {
                // The enabled flag is read once and passed to both the buttons and the preference,
                // so the two show the same state.
                val shellScriptsEnabled = settings.shellScripts.enabled

                Field(
                    buttons = {
                        ShellScriptsButtons(shellScriptsEnabled, i18n, statistics)
                    },
                    content = {
                        ShellScriptsPreference(shellScriptsEnabled, toolState, i18n, settings, applicationManager)
                    }
                )
            }
        }
    }
}

/**
 * Returns a heap size in megabytes, and returns 0 when the number cannot be parsed. Examples:
 * "1048576" gives 1, "524288k" gives 512, "512m" gives 512 and "2g" gives 2048. Suffixes are
 * matched in lowercase only, so "2G" falls to the else branch and gives 0.
 */
internal fun normalizeXmx(xmx: String): Long {
    // A string that is only digits is read as bytes and divided by 1024 * 1024.
    return xmx.toLongOrNull()?.let { it / 1048576 } ?: run {
        val lastChar = xmx.lastOrNull()
        when {
            // trimEnd strips every trailing 'k', not just one.
            lastChar == 'k' -> (xmx.trimEnd('k').toLongOrNull() ?: 0L) / 1024
            lastChar == 'g' -> (xmx.trimEnd('g').toLongOrNull() ?: 0L) * 1024
            lastChar == 'm' -> xmx.trimEnd('m').toLongOrNull() ?: 0L
            else -> xmx.toLongOrNull() ?: 0L
        }
    }
}

/** Encoded string data: length-prefixed chunks, the first chunk's length given separately. */
private class EncodedPart(val data: String, val firstLength: Int, val key: Int)

/**
 * Splits each part's data into chunks. The first chunk has firstLength chars, and each later chunk
 * is preceded by one char whose code gives that chunk's length. Decoded chunks fill the array in
 * order, and count carries on across parts. size must cover the total number of chunks, and slots
 * that receive no chunk keep their initial value.
 */
private fun decodeStrings(size: Int, mask: IntArray, shortMask: Int, vararg parts: EncodedPart): Array<String> {
    val strings = Array<String?>(size) { "" }
    var count = 0
    for (part in parts) {
        var start = 0
        var length = part.firstLength
        // Parts with empty data add no entries; the loop stops once start reaches the end of the
        // data.
        while (part.data.isNotEmpty()) {
            strings[count++] = decodeChunk(part.data.substring(start, start + length), part.key, mask, shortMask)
            start += length
            if (start >= part.data.length) break
            length = part.data[start].code
            start++
        }
    }
    /**
     * The cast holds because the array initializer gave every slot a non-null value.
     */
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

/**
 * Each char is XORed with key xor mask[index % 7], so the seven mask values repeat along the
 * chunk.
 */
private fun decodeChunk(chunk: String, key: Int, mask: IntArray, shortMask: Int): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        // A one-char chunk gets an extra XOR with shortMask before the common pass, so its total
        // transform is shortMask xor key xor mask[0].
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    // intern makes equal decoded strings share one instance.
    return String(chars).intern()
}
