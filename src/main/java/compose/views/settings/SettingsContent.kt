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
import compose.components.ToolLink
import compose.components.ToolLinksList
import compose.views.settings.components.AppCard

import org.xnap.commons.i18n.I18n

import unnamed.REPORT_ISSUE_URL

class SettingsContent(
    val updates: UpdateInfo,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager
) {

    @Composable
    operator fun invoke() {
        val openWebsiteEvent = Counters.UI.ToolsOpenWebsite
        val openData = EventAction.Open + EventGenerator.Mouse + EventData.Tool(strings[0])
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppCard(updates)
            ViewDelimiter()
            ToolLinksList {
                HomepageLink(
                    linkStrings[14],
                    linkStrings[11],
                ) {
                    openHomepage(statisticsManager, openWebsiteEvent, openData)
                }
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
                ToolLink(
                    ApplicationManagerModelAdditionalLink(linkStrings[1], i18n.tr(linkStrings[12]), REPORT_ISSUE_URL),
                ) {
                    openReportIssue(statisticsManager, openWebsiteEvent, openData)
                }
            }
        }
    }

    private companion object {
        val strings: Array<String> = buildStrings()
        val linkStrings: Array<String> = buildLinkStrings()

        // Decodes the obfuscated string table used by the settings column
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 7, 39), Triple("", 64, 114))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    result[count++] = decode(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].code
                    pos++
                }
            }
            return result as Array<String>
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            for (index in chars.indices) {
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
            return String(chars).intern()
        }

        // Decodes the obfuscated string table used by the link list
        @Suppress("UNCHECKED_CAST")
        private fun buildLinkStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 29, 87), Triple("", 21, 63))) {
                var length = firstLength
                var pos = 0
                while (true) {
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            for (index in chars.indices) {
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

    private fun openHomepage(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        statisticsManager.event(openWebsiteEvent, openData)
    }

    private fun openFirstLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        statisticsManager.event(openWebsiteEvent, openData)
    }

    private fun openSecondLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        statisticsManager.event(openWebsiteEvent, openData)
    }

    private fun openThirdLink(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        statisticsManager.event(openWebsiteEvent, openData)
    }

    private fun openReportIssue(
        statisticsManager: StatisticsManager,
        openWebsiteEvent: Counters.UI,
        openData: EventData
    ) {
        statisticsManager.event(openWebsiteEvent, openData)
    }

}
