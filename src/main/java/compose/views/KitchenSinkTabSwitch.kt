/*
 * Shows a two-item tab switch whose selected side is kept in remembered state and changed by the
 * switch's callback. The object is itself a composable function of RowScope, so the gallery calls
 * it with the row scope directly. Both labels are decoded once in init from two packed blobs into
 * a five-slot table, and only slots 3 and 2 are kept.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.analytics.EventGenerator
import compose.components.POSITIONS
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import jewel.unit

internal object KitchenSinkTabSwitch: @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // Starts on POSITIONS.LEFT whenever the row enters composition.
        val position = remember { mutableStateOf(POSITIONS.LEFT) }

        // The remembered callback ignores its EventGenerator and only stores the new position,
        // which recomposes the switch with that side selected.
        TabSwitch(
            TabSwitchItem(firstLabel, Modifier, null, false) {},
            TabSwitchItem(secondLabel, Modifier, "", false) {},
            remember(position) { { newPosition: POSITIONS, _: EventGenerator ->
                position.value = newPosition
            }},
            Modifier,
            position.value,
            0.unit,
        )
    }
    private val firstLabel: String
    private val secondLabel: String
    init {
        // Two encoded blobs, each a chain of chunks where the char after a chunk gives the next chunk's length
        val decodedStrings: Array<String> = Array<String>(5) { "" }
        var writeIdx: Int = 0
        val encodedBlobs: Array<String> = arrayOf("", "")
        // Blob 0 starts with a 37-char chunk decoded with key 54, and blob 1 with a 5-char chunk
        // and key 5.
        val firstLengths: IntArray = intArrayOf(37, 5)
        val keys: IntArray = intArrayOf(54, 5)
        for (blob in encodedBlobs.indices) {
            val encoded: String = encodedBlobs[blob]
            var chunkLength: Int = firstLengths[blob]
            var offset: Int = -1
            while (encoded.isNotEmpty()) {
                offset++
                decodedStrings[writeIdx++] = decode(keys[blob], toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
        }
        firstLabel = decodedStrings[3]
        secondLabel = decodedStrings[2]
    }

    private fun toChars(encoded: String): CharArray {
        val chars: CharArray = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 44).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask: Int = when (index % 7) {
                0 -> 54
                1 -> 50
                2 -> 78
                3 -> 84
                4 -> 79
                5 -> 98
                else -> 44
            }
            // Example: index 10 gives 10 % 7 = 3, so with key 54 that char is XORed with 54 xor
            // 84.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
