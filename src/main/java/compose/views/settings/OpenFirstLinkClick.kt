/*
 * A click handler that records a website-open statistics event. Invoking it sends the configured
 * UI counter with the given event data plus a Link entry for one fixed URL. That URL is decoded
 * once, when the companion object is initialized, so every instance reports the same link.
 */
package compose.views.settings

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.manager.StatisticsManager

class OpenFirstLinkClick(
    private val statisticsManager: StatisticsManager,
    private val openWebsiteEvent: Counters.UI,
    private val openWebsiteData: EventData
) : () -> Unit {
    override fun invoke() {
        statisticsManager.event(openWebsiteEvent, openWebsiteData + EventData.Link(linkUrl))
    }

    companion object {
        /**
         * toChars runs before decode, so a one-character constant is XORed with 0x26 and then with
         * the positional mask. The first character uses 114 xor 111 = 29.
         */
        private val linkUrl: String = decode(114, toChars(""))

        // Prepares an XOR-masked string constant for decoding.
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        // Removes the position-dependent XOR mask from a string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 111
                    1 -> 105
                    2 -> 117
                    3 -> 24
                    4 -> 106
                    5 -> 77
                    else -> 38
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
