/*
 * Handles an action string chosen for a locally listed tool entry by comparing it with entries of
 * a decoded key table. A match starts uninstall confirmation, OS integration, or an update of the
 * local application, and the last two run on coroutines launched in GlobalScope. After that
 * dispatch, the same action is mapped to a selected item, and if one exists, a statistics event is
 * recorded from the constructor's counter and event data. The key table is built once, when the
 * companion object initializes.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.SelectedItem
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Manual tool actions
 */
internal class ManuallyInstalledToolAction(
    private val snackbarManager: SnackbarManager,
    private val applicationManager: ApplicationManager,
    private val entry: ApplicationManagerModelLocalEntryModel,
    private val osIntegration: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val event: Counters.UI,
    private val eventData: EventData
) : (String) -> Unit {
    /**
     * The statistics step runs after the when, so an action that matches no key starts nothing but
     * is still logged if it maps to a selected item.
     */
    override fun invoke(action: String) {
        when (action) {
            // This branch is called directly, without launching a coroutine, unlike the two
            // branches below.
            keys[1] -> confirmAndUninstall(snackbarManager, applicationManager, entry)
            keys[2] -> {
                // GlobalScope ties the work to no lifecycle, and invoke returns before it
                // finishes, so the statistics event below is sent first.
                GlobalScope.launch {
                    osIntegrationAction(osIntegration, entry)
                }
            }
            keys[3] -> {
                GlobalScope.launch {
                    applicationManager.updateLocalApplication(entry.feedItem.applicationType, entry.channelId)
                }
            }
        }
        SelectedItem.mapValueToEventData(action)?.let { item ->
            statisticsManager.event(event, eventData + EventAction.Action + item)
        }
    }

    companion object {
        /**
         * An immediately invoked lambda builds the table, and slots that no loop fills keep their
         * initial value.
         */
        internal val keys = {
            val xorStrings = Array<String?>(4) { "" }
            var idx = 0

            // Splits packed text into segments; each segment after the first is preceded by a char holding its length
            fun segments(packed: String, firstLength: Int): List<String> {
                val result = mutableListOf<String>()
                var length = firstLength
                var pos = 0
                // For example, with firstLength 2 and packed text "ab", then the char with code 3,
                // then "cde": the loop takes "ab", reads length 3 at pos 2, takes "cde", and stops
                // at pos 6.
                while (packed.isNotEmpty()) {
                    result += packed.substring(pos, pos + length)
                    pos += length
                    // Each length char must keep its segment within the packed text, or substring
                    // throws.
                    if (pos >= packed.length) break
                    length = packed[pos++].code
                }
                return result
            }

            fun prepareChars(s: String): CharArray {
                val arr = s.toCharArray()
                // Only a single-char string gets an extra XOR with a constant; longer strings pass
                // through unchanged.
                if (arr.size < 2) {
                    arr[0] = (arr[0].code xor 0x5a).toChar()
                }
                return arr
            }

            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // The characters are XORed in place with the seed XORed by a value that
                    // repeats every seven indices, so index 8 uses the same value as index 1.
                    chars[i] = (chars[i].code xor (seed xor when (i % 7) {
                        0 -> 71
                        1 -> 16
                        2 -> 106
                        3 -> 4
                        4 -> 34
                        5 -> 64
                        else -> 90
                    })).toChar()
                }
                // Interning returns the pooled instance for equal text.
                return String(chars).intern()
            }

            for (str in segments("", 2)) {
                // idx is shared by both loops, so later segments follow earlier ones, and more
                // than four segments in total would overflow the array.
                xorStrings[idx++] = decodeString(40, prepareChars(str))
            }
            for (str in segments("", 6)) {
                xorStrings[idx++] = decodeString(127, prepareChars(str))
            }
            arrayOf(*xorStrings)
        }()
    }
}
