/*
 * Renders a two-tab settings screen and the link column shown in its right tab. SettingsBody
 * builds a TabSwitch: the left tab shows SettingsSectionsContent and the right tab shows
 * SettingsContent. SettingsContent shows an app card, a delimiter, a list of tool links and a
 * third-party software link. Each link click creates a click object from the statistics manager, a
 * counter and event data, then invokes it. Labels and link arguments come from string tables that
 * a companion object and a file-level property build once at initialization. The selected tab and
 * a forced flag are MutableState values shared with SettingsTabSelected, which the TabSwitch calls
 * when the tab changes.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.manager.StatisticsManager

import components.layout.ViewDelimiter

import compose.components.HomepageLink
import compose.components.Link
import compose.components.ToolLink
import compose.components.ToolLinksList
import compose.views.settings.components.AppCard

import jewel.icons.Icon
import jewel.icons.icon.Documentation

import navigation.localNavigator

import org.xnap.commons.i18n.I18n

import unnamed.REPORT_ISSUE_URL
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import compose.components.POSITIONS
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import compose.components.DefaultTabSwitchContentPadding
import unnamed.APP_HORIZONTAL_PADDING

/**
 * Holds the update info for the AppCard, the I18n used to translate link titles, and the
 * statistics manager that every click handler receives.
 */
class SettingsContent(
    val updates: UpdateInfo,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager
) {

    @Composable
    operator fun invoke() {
        // One counter and one EventData are built per composition and passed to all five tool-link
        // clicks, so each click reports the same counter and data; the tool name comes from this
        // class's companion strings table.
        val openWebsiteEvent = Counters.UI.ToolsOpenWebsite
        val openData = EventAction.Open + EventGenerator.Mouse + EventData.Tool(strings[0])
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The card comes first, then the delimiter, then the links, so the links always appear
            // below the update info.
            AppCard(updates)
            ViewDelimiter()
            ToolLinksList {
                // The homepage link takes two raw, untranslated entries from linkStrings.
                HomepageLink(
                    linkStrings[14],
                    linkStrings[11],
                ) {
                    openHomepage(statisticsManager, openWebsiteEvent, openData)
                }
                // Each tool link gets three linkStrings entries, and only the middle one passes
                // through i18n.tr.
                ToolLink(
                    ApplicationManagerModelAdditionalLink(linkStrings[5], i18n.tr(linkStrings[8]), linkStrings[0]),
                ) {
                    openFirstLink(statisticsManager, openWebsiteEvent, openData)
                }
                ToolLink(
                    ApplicationManagerModelAdditionalLink(linkStrings[16], i18n.tr(linkStrings[13]), linkStrings[10]),
                ) {
                    openSecondLink(statisticsManager, openWebsiteEvent, openData)
                }
                ToolLink(
                    ApplicationManagerModelAdditionalLink(linkStrings[2], i18n.tr(linkStrings[15]), linkStrings[7]),
                ) {
                    openThirdLink(statisticsManager, openWebsiteEvent, openData)
                }
                // The last tool link takes REPORT_ISSUE_URL as its third argument in place of a
                // table entry.
                ToolLink(
                    ApplicationManagerModelAdditionalLink(linkStrings[1], i18n.tr(linkStrings[12]), REPORT_ISSUE_URL),
                ) {
                    openReportIssue(statisticsManager, openWebsiteEvent, openData)
                }
            }
            // The navigator is read from localNavigator.current during composition and handed to
            // ThirdPartySoftwareClick, so the click uses the navigator of the current composition.
            Link(i18n.tr(linkStrings[9]), onClick = ThirdPartySoftwareClick(statisticsManager, localNavigator.current), icon = Icon.Documentation)
        }
    }

    /**
     * Both tables are built once, when the companion is first accessed, and strings is built
     * before linkStrings.
     */
    private companion object {
        val strings: Array<String> = buildStrings()
        val linkStrings: Array<String> = buildLinkStrings()

        // Decodes the obfuscated string table used by the settings column
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // The six slots start as "", so any slot that no segment fills keeps "", and the cast
            // below never meets a null.
            val result = Array<String?>(6) { "" }
            var count = 0
            // Each Triple holds the data, the length of its first segment and the XOR key. count
            // is not reset between the two triples, so the second block's results continue where
            // the first block's stopped.
            for ((data, firstLength, key) in listOf(Triple("", 7, 39), Triple("", 64, 114))) {
                var length = firstLength
                var pos = 0
                // If all segments together exceed the six slots, the write through count++ throws
                // ArrayIndexOutOfBoundsException.
                while (data.isNotEmpty()) {
                    result[count++] = decode(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    // After a segment, the next character's code gives the next segment's length,
                    // and pos++ skips that length character.
                    length = data[pos].code
                    pos++
                }
            }
            return result as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-character segment gets an extra XOR with 0x41 before the common per-position
            // XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            for (index in chars.indices) {
                // The mask repeats every seven characters; for example, index 9 gives 9 % 7 = 2,
                // which selects 116.
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 17
                    2 -> 116
                    3 -> 3
                    4 -> 123
                    5 -> 125
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }

        // Decodes the obfuscated string table used by the link list
        @Suppress("UNCHECKED_CAST")
        private fun buildLinkStrings(): Array<String> {
            val result = Array<String?>(17) { "" }
            var count = 0
            // This works like buildStrings, but with 17 slots, two other keys and decodeLink as
            // the decoder.
            for ((data, firstLength, key) in listOf(Triple("", 29, 87), Triple("", 21, 63))) {
                var length = firstLength
                var pos = 0
                while (data.isNotEmpty()) {
                    result[count++] = decodeLink(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return result as Array<String>
        }

        private fun decodeLink(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-character segment is first XORed with 0x71.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            for (index in chars.indices) {
                // The same seven-step cycle is used with its own masks, so index 12 takes the case
                // for 5.
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 127
                    2 -> 76
                    3 -> 21
                    4 -> 6
                    5 -> 76
                    else -> 113
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * This helper and the four below it each construct their click object and invoke it at once,
     * so no handler object outlives the click.
     */
    private fun openHomepage(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        OpenHomepageClick(statisticsManager, openWebsiteEvent, openData)()
    }

    private fun openFirstLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        OpenFirstLinkClick(statisticsManager, openWebsiteEvent, openData)()
    }

    private fun openSecondLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        OpenSecondLinkClick(statisticsManager, openWebsiteEvent, openData)()
    }

    private fun openThirdLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        OpenThirdLinkClick(statisticsManager, openWebsiteEvent, openData)()
    }

    private fun openReportIssue(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        OpenReportIssueClick(statisticsManager, openWebsiteEvent, openData)()
    }

}

/**
 * Lays out the two-tab switch; the tab titles come from the file-level strings table, not the
 * companion's.
 */
@Composable
internal fun SettingsBody(
    i18n: I18n,
    forcedDelegate: MutableState<Boolean>,
    selectedTabDelegate: MutableState<POSITIONS>,
    updates: UpdateInfo,
    toolsExpanded: MutableState<Boolean>,
    toolsExpandCondition: Boolean,
    proxyExpanded: MutableState<Boolean>,
    proxyExpandCondition: Boolean,
    statisticsManager: StatisticsManager
) {
    // A forced selection always shows the left tab
    if (forcedDelegate.value) {
        selectedTabDelegate.value = POSITIONS.LEFT
    }
    // This read happens after the forced write, so a forced render always passes LEFT to the
    // TabSwitch.
    val selectedTab = selectedTabDelegate.value
    // SettingsTabSelected receives the same two MutableStates, so a tab click updates the
    // selection and clears the forced flag that this function reads.
    TabSwitch(
        TabSwitchItem(
            title = i18n.tr(strings[0]),
            content = {
                SettingsSectionsContent(
                    updates = updates,
                    toolsExpanded = toolsExpanded,
                    toolsExpandCondition = toolsExpandCondition,
                    proxyExpanded = proxyExpanded,
                    proxyExpandCondition = proxyExpandCondition,
                    statisticsManager = statisticsManager
                )()
            },
        ),
        TabSwitchItem(
            title = i18n.tr(strings[3]),
            contentPadding =
                    PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = DefaultTabSwitchContentPadding.calculateTopPadding(),
                        end = APP_HORIZONTAL_PADDING,
                        bottom = DefaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
            content = { SettingsContent(updates, i18n, statisticsManager)() }
        ),
        SettingsTabSelected(statisticsManager, selectedTabDelegate, forcedDelegate),
        selectedTab = selectedTab
    )
}

/**
 * A four-slot table built once when the file's properties are initialized.
 */
private val strings: Array<String?> = decodeStrings()

// Decodes the encrypted string table: two blocks of length-prefixed segments, each with its own key
private fun decodeStrings(): Array<String?> {
    val result = Array<String?>(4) { "" }
    var count = 0
    var data = ""
    var length = data.length
    // The first block starts with an 8-character segment and key 16; the second starts with 16
    // characters and key 110.
    var segmentLength = 8
    var index = -1
    var key = 16
    var secondBlock = false
    while (data.isNotEmpty()) {
        // index starts at -1 and is incremented first, so the first segment begins at 0 and each
        // later one begins just past its length character.
        index++
        result[count++] = decodeChars(key, prepareChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        // While characters remain, the character at index gives the next segment's length and the
        // loop continues in the same block.
        if (index < length) {
            segmentLength = data[index].code
            continue
        }
        // The second block's end stops the loop; the first block's end switches to the second
        // block.
        if (secondBlock) {
            break
        }
        secondBlock = true
        data = ""
        length = data.length
        segmentLength = 16
        index = -1
        key = 110
    }
    return result
}

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    // A single character is XORed with 0x4a before decodeChars runs.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // For example, index 7 gives 7 % 7 = 0, which selects mask 27, and each character is XORed
        // with key XOR mask.
        val mask = when (index % 7) {
            0 -> 27
            1 -> 38
            2 -> 77
            3 -> 55
            4 -> 85
            5 -> 90
            else -> 74
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
