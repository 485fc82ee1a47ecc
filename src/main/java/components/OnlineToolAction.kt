/*
 * Handles an action string chosen for an online tool entry and acts only when it equals the second
 * entry of a decoded key table. On that match it records two statistics events, then launches a
 * GlobalScope coroutine that asks for removal confirmation through a snackbar and uninstalls the
 * entry's application only after a true answer. The key table is built once, when the companion
 * object initializes, by splitting packed text into segments and XOR-decoding each one.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventType
import com.jetbrains.toolbox.analytics.SelectedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Online tool actions
 */
internal class OnlineToolAction(
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val applicationManager: ApplicationManager
) : (String) -> Unit {
    /**
     * Any other action string falls through the when without effect.
     */
    override fun invoke(action: String) {
        when (action) {
            // Both events are recorded before the confirmation is shown, so they are logged even
            // when removal is later declined.
            keys[1] -> {
                statisticsManager.event(
                    Counters.UI.OnlineToolsPopup,
                    EventAction.Action + EventGenerator.Mouse + SelectedItem.Remove
                )
                statisticsManager.event(
                    Counters.UI.Tools,
                    EventAction.Uninstall + EventGenerator.Mouse + EventType.Online
                )
                // invoke returns right away, and the confirmation and uninstall run later on a
                // coroutine not tied to any lifecycle.
                GlobalScope.launch {
                    val snackbarInfo = SnackbarInfo.confirmRemoval(entry.feedItem.name)
                    // A null result ends the coroutine without uninstalling.
                    val wasConfirmed = snackbarManager.showSnackbar(snackbarInfo) ?: return@launch
                    // A false answer also leaves the application installed.
                    if (wasConfirmed) applicationManager.uninstallApplication(entry.feedItem.applicationType, entry.channelId)
                }
            }
        }
    }

    companion object {
        /**
         * The table has two slots; any slot no segment fills keeps its initial value.
         */
        internal val keys = {
            val xorStrings = Array<String?>(2) { "" }
            var idx = 0

            // Splits packed text into segments; each segment after the first is preceded by a char holding its length
            fun segments(packed: String, firstLength: Int): List<String> {
                val result = mutableListOf<String>()
                var length = firstLength
                var pos = 0
                // Each segment after the first is read using the code of the char before it as its
                // length, and the loop stops once pos reaches the end.
                while (packed.isNotEmpty()) {
                    result += packed.substring(pos, pos + length)
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos++].code
                }
                return result
            }

            fun prepareChars(s: String): CharArray {
                val arr = s.toCharArray()
                // Only single-char strings get this extra XOR; longer ones are passed through
                // unchanged.
                if (arr.size < 2) {
                    arr[0] = (arr[0].code xor 0xe).toChar()
                }
                return arr
            }

            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // Each char is XORed in place with the seed XORed by a value cycling every
                    // seven indices, and prepareChars supplies a fresh array for this.
                    chars[i] = (chars[i].code xor (seed xor when (i % 7) {
                        0 -> 118
                        1 -> 56
                        2 -> 39
                        3 -> 43
                        4 -> 20
                        5 -> 113
                        else -> 14
                    })).toChar()
                }
                return String(chars).intern()
            }

            for (str in segments("", 2)) {
                // More than two segments would overflow the two-slot array.
                xorStrings[idx++] = decodeString(32, prepareChars(str))
            }
            arrayOf(*xorStrings)
        }()
    }
}
