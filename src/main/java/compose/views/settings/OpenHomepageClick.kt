/*
 * A click handler that sends the configured UI counter to the statistics manager, with the given
 * event data extended by a Link entry for a fixed URL. The URL is decoded once, in the companion
 * object, and shared by all instances.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

class OpenHomepageClick(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData
) : () -> Unit {
    override fun invoke() {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkUrl))
    }

    companion object {
        /**
         * The decoding combines key 70 with each position's mask. The first character is XORed
         * with 70 xor 121 = 63, and a one-character constant is first XORed with 0x58.
         */
        private val linkUrl: String = decode(70, toChars(""))

        // Prepares an XOR-masked string constant for decoding.
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        // Removes the position-dependent XOR mask from a string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 121
                    1 -> 107
                    2 -> 122
                    3 -> 73
                    4 -> 30
                    5 -> 17
                    else -> 88
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
