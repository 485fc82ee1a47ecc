/*
 * Shows the app's own card in settings with a name, an SVG icon and a button. The button records
 * an open_logs navigation event and then opens the log file through OS integration on GlobalScope.
 * A what's-new link appears only when an update with release notes is available. The texts come
 * from three tables built when the file loads by decodeTable. decodeTable splits each encoded part
 * into length-prefixed segments, runs each segment through prepare and decode, and stores them in
 * order into a fixed-size array.
 */
package compose.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.svgResource
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.manager.StatisticsTraceLevel
import compose.components.WhatsNewInAppLink
import compose.components.layout.CARD_ICON_SIZE
import compose.components.layout.Card
import jewel.Button
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun AppCard(info: UpdateInfo) {
    val osIntegration = LocalOsIntegration.current
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current

    // Card takes its name from strings[3], and its icon's resource path and formatted description
    // from imageStrings. The content slot is left empty.
    Card(
        name = strings[3],
        content = {
        },
        icon = {
            Image(
                painter = svgResource(imageStrings[2]),
                contentDescription = i18n.tra(imageStrings[3], imageStrings[1] to imageStrings[0]),
                modifier = Modifier.size(CARD_ICON_SIZE, Dp.Unspecified),
            )
        },
        settingsButton = {
            Button(i18n.tr(buttonStrings[1]), onClick = {
                statisticsManager.sendEvent(
                    eventGroup = "navigation",
                    eventId = "open_logs.click",
                    values = mapOf("category" to "settings"),
                    traceLevel = StatisticsTraceLevel.BASIC,
                )

                GlobalScope.launch {
                    // The statistics event is sent synchronously on click. Opening the file
                    // happens afterwards, asynchronously, on GlobalScope.
                    osIntegration.openLogFile()
                }
            })
        },
        whatsNew = {
            if (info.updateAvailable && info.whats_new != null) {
                // Requires both an available update and non-null whats_new, so no link is shown
                // for an update without notes.
                WhatsNewInAppLink(info)
            }
        },
    )
}

// A one-character segment gets an extra XOR with the mask before decoding.
private fun prepare(segment: String, mask: Int): CharArray {
    val chars = segment.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor mask).toChar()
    }
    return chars
}

// XORs every character with the key and the table entry for its position.
private fun decode(key: Int, chars: CharArray, table: IntArray): String {
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Splits each encoded text into length-prefixed segments (the first segment uses the given
 * length) and decodes every segment with the key of its text.
 */
private fun decodeTable(size: Int, mask: Int, table: IntArray, vararg parts: Triple<String, Int, Int>): Array<String> {
    // Slots start as empty strings, so a slot beyond the last decoded segment reads as empty
    // rather than null.
    val result = Array<String?>(size) { "" }
    var count = 0
    // count carries over between parts: if the first part yields 3 segments, the second part's
    // first segment lands at index 3.
    for ((encoded, firstLength, key) in parts) {
        var position = 0
        var segmentLength = firstLength
        while (encoded.isNotEmpty()) {
            result[count++] = decode(key, prepare(encoded.substring(position, position + segmentLength), mask), table)
            position += segmentLength
            if (position >= encoded.length) {
                break
            }
            // The character after a segment holds the next segment's length, and position then
            // skips that character.
            segmentLength = encoded[position].code
            position++
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Arguments, in order: five slots, 0x6f as the extra XOR for one-character segments, the
 * positional table, then each part with its first length and key.
 */
private val strings = decodeTable(
    5,
    0x6f,
    intArrayOf(6, 96, 49, 106, 68, 87, 111),
    Triple("", 0x1c, 79),
    Triple("", 0x0b, 53),
)

private val imageStrings = decodeTable(
    4,
    0x61,
    intArrayOf(16, 58, 4, 52, 12, 112, 97),
    Triple("", 0x0b, 26),
    Triple("", 0x0b, 94),
)

private val buttonStrings = decodeTable(
    2,
    0x12,
    intArrayOf(122, 97, 17, 87, 93, 98, 18),
    Triple("", 0x1a, 42),
)
