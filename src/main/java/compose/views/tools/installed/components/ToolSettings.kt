/*
 * Renders the per-channel settings of an installed tool: install-automatically and auto-update
 * toggles, a quality radio group, a major-version pin, the configuration section and an uninstall
 * link. Each edit copies the model's ChannelSettings, or starts from a fresh one when the model
 * has none. The result is saved with saveChannelSettings, keyed by application type and channel,
 * in a GlobalScope coroutine. Labels come from a string table built when the file loads, in the
 * same length-prefixed, XOR-masked layout as the other settings files.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra

import compose.components.blankTextPlaceholder
import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.defaultFieldPaddings
import compose.jewel.Cursor
import compose.jewel.cursor

import jewel.RadioButtonGroup
import jewel.RadioItem
import jewel.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import navigation.localNavigator

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.WARNING_TEXT_COLOR

// Encoded text keys, decoded once when the file is loaded.
private val strings: Array<String> = run {
    // Thirteen slots, each filled by the next chunk read. Unfilled slots keep their non-null
    // initial value, so the unchecked cast holds.
    val decoded = Array<String?>(13) { "" }
    var count = 0
    var packed = ""
    var packedLength = "".length
    var chunkLength = '\t'.code
    // offset starts at -1 so each pass steps over a length char. For example, with a first length
    // of 5, the first pass reads packed[0..5), packed[5] gives the next length, and the next pass
    // starts at 6.
    var offset = -1
    var key = 75
    var secondPart = false
    while (packed.isNotEmpty()) {
        offset++
        decoded[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < packedLength) {
            chunkLength = packed[offset].code
            continue
        }
        // After the second part the loop stops; after the first, it switches to the second part's
        // own first length and key.
        if (secondPart) break
        packed = ""
        packedLength = "".length
        chunkLength = '\u0016'.code
        offset = -1
        key = 38
        secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/**
 * Only single-char chunks get this extra XOR before decode.
 */
private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
    }
    return chars
}

/**
 * The mask is chosen by index mod 7, so index 7 uses the same mask as index 0. Results are
 * interned.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 109
            1 -> 39
            2 -> 115
            3 -> 13
            4 -> 7
            5 -> 119
            else -> 96
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
fun ToolSettings(model: ApplicationManagerModelLocalEntryModel) {
    val am = localApplicationManager.current
    val analytics = localStatisticsManager.current
    val snackbarManager = LocalSnackbarManager.current
    val navigator = localNavigator.current
    val i18n = localI18n.current

    // Pads the start by APP_HORIZONTAL_PADDING and the top by 3.unit unless another top is given;
    // only the uninstall text uses it.
    fun Modifier.createMod(top: Dp = 3.unit) = padding(
        start = APP_HORIZONTAL_PADDING,
        top = top
    )

    // With no stored settings, a new ChannelSettings carrying only installAutomatically is saved;
    // otherwise the stored one is copied with that field changed. Top padding is zero, while
    // start, end and bottom come from defaultFieldPaddings in left-to-right layout.
    BooleanPreference(
        text = i18n.tr(strings[7]),
        value = model.settings?.installAutomatically ?: false,
        onValueChange = {
            GlobalScope.launch {
                am.saveChannelSettings(
                    model.feedItem.applicationType,
                    model.channelId,
                    model.settings?.copy(installAutomatically = it) ?: ChannelSettings(
                        installAutomatically = it
                    )
                )
            }
        },
        contentPadding = PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            top = 0.unit,
            end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            bottom = defaultFieldPaddings.calculateBottomPadding(),
        )
    )

    // Auto-update is written by ChannelSettingsToggle; missing settings read as off.
    BooleanPreference(i18n.tr(strings[1]), model.settings?.autoUpdate ?: false, ChannelSettingsToggle(am, model))

    // The quality group is shown only with two or more levels; a single level leaves nothing to
    // choose.
    if (model.filter.quality.levels.size > 1) {
        Field(
            label = i18n.tr(strings[0]),
            content = {
                RadioButtonGroup(
                    items = model.filter.quality.levels.let { arr ->
                        val last = arr.last()
                        // Levels whose order equals the last level's order get the warning colour;
                        // when orders are distinct, that is just the last level.
                        arr.map { level ->
                            RadioItem(
                                text = level.item.name,
                                data = level,
                                secondaryText = level.item.description,
                                secondaryTextColor = if (level.item.order != last.item.order) null else WARNING_TEXT_COLOR.current()
                            )
                        }
                    },
                    selected = model.filter.quality.levels.firstOrNull { it.selected },
                    modifier = Modifier.padding(start = 20.dp),
                    onClick = {
                        GlobalScope.launch {
                            // Only filter.appQuality changes; every other setting is carried over
                            // by copy.
                            val settings = model.settings ?: ChannelSettings()
                            am.saveChannelSettings(
                                model.feedItem.applicationType,
                                model.channelId,
                                settings.copy(filter = settings.filter.copy(appQuality = it.appQuality))
                            )
                        }
                    }
                )
            }
        )
    }

    // tra receives strings[5] paired with the major version's name. Checking the box stores that
    // major version in the filter, and unchecking stores null.
    BooleanPreference(
        text = i18n.tra(strings[11], strings[5] to model.feedItem.majorVersion.name),
        value = model.filter.majorVersion.selected,
        onValueChange = {
            GlobalScope.launch {
                val settings = model.settings ?: ChannelSettings()
                am.saveChannelSettings(
                    model.feedItem.applicationType,
                    model.channelId,
                    settings.copy(
                        filter = settings.filter.copy(
                            majorVersion = if (it) model.feedItem.majorVersion else null
                        )
                    )
                )
            }
        },
        description = i18n.tr(strings[2])
    )

    ConfigurationSection(model)

    // The same onError colour is used for the text and for its blank-text placeholder.
    Text(
        text = i18n.tr(strings[3]),
        modifier = Modifier
            .createMod()
            .blankTextPlaceholder(i18n.tr(strings[3]), MaterialTheme.colors.onError)
            .clickable(
                role = Role.Button,
                onClick = {
                    analytics.event(Counters.UI.ToolSettings, EventAction.Uninstall + EventGenerator.Mouse)
                    GlobalScope.launch {
                        // The uninstall runs only when the confirmation snackbar returns true; any
                        // other result does nothing.
                        when (snackbarManager.showSnackbar(SnackbarInfo.confirmUninstall(model.feedItem.name))) {
                            true -> {
                                am.uninstallApplication(model.feedItem.applicationType, model.channelId)
                                // Navigates back once uninstallApplication has returned, leaving
                                // the page of the removed tool.
                                navigator.back()
                            }
                            else -> {}
                        }
                    }
                }
            )
            .cursor(Cursor.Hand),
        color = MaterialTheme.colors.onError
    )
}
