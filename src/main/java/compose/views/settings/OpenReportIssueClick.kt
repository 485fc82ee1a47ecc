/*
 * Invoking this handler records a website-open event: the given counter and event data, plus a
 * Link entry carrying one URL. The URL is decoded once, when the companion object is initialized,
 * so every instance reports the same value.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

class OpenReportIssueClick(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData
) : () -> Unit {
    override fun invoke() {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkUrl))
    }

    companion object {
        /**
         * The key is 38 and the position-0 mask is 19, so the first character is XORed with 53. A
         * one-character constant first gets an extra XOR with 0x2e.
         */
        private val linkUrl: String = decode(38, toChars(""))

        // Prepares an XOR-masked string constant for decoding.
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        // Removes the position-dependent XOR mask from a string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 19
                    1 -> 9
                    2 -> 76
                    3 -> 119
                    4 -> 39
                    5 -> 73
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
