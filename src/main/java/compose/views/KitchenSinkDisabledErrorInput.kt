/*
 * Shows a text input whose two texts come from a decoded table and whose last argument is true
 * while nothing has been typed. decodeStrings runs once when the object initializes. It walks two
 * packed blocks, each with its own first segment length and key, and fills one result slot per
 * segment through toCharArray and decodeString. The composable only reads the finished table and
 * keeps the typed text in remembered state.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import jewel.Input

internal object KitchenSinkDisabledErrorInput {

    // Texts are stored XOR-encoded and decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    @Composable
    operator fun invoke(scope: RowScope) {
        // The onValueChange lambda writes back into this state, so typing recomposes the input
        // with the new text.
        var text: String by remember { mutableStateOf("") }
        Input(
            text,
            Modifier,
            { text = it },
            null,
            false,
            false,
            strings[3],
            strings[0],
            text.isEmpty(),
        )
    }

    // Each block is a run of segments; the first segment length is fixed, every following
    // length is the character right after the previous segment.
    private fun decodeStrings(): Array<String> {
        val result = Array<String?>(5) { "" }
        var count = 0
        // Example: the second block starts with a 15-char segment, and its segments are decoded
        // with key 64.
        for ((data, firstLength, key) in listOf(Triple("", 13, 28), Triple("", 15, 64))) {
            var length = firstLength
            var index = -1
            while (data.isNotEmpty()) {
                index++
                result[count++] = decodeString(key, toCharArray(data.substring(index, index + length)))
                index += length
                if (index >= data.length) break
                length = data[index].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toCharArray(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2d).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 51
                1 -> 20
                2 -> 63
                3 -> 26
                4 -> 12
                5 -> 105
                else -> 45
            }
            // Example: position 12 gives 12 % 7 = 5, so in the first block (key 28) that char is
            // XORed with 28 xor 105.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
