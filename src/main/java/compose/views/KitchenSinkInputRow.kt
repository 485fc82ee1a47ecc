/*
 * Decodes three input texts once, on first use, from a packed string in which each chunk after the
 * first carries a leading length character. It renders an input whose value is the second text and
 * whose label and placeholder share the first. The change handler does nothing, so the shown value
 * stays fixed.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Input

object KitchenSinkInputRow {
    // Texts are stored packed and obfuscated; each chunk is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        // All three slots hold non-null strings from the start, which keeps the later unchecked
        // cast sound even if fewer chunks are read.
        val result = Array<String?>(3) { "" }
        var count = 0
        val packed = ""
        val length = packed.length
        var chunk = 14
        var start = -1
        while (packed.isNotEmpty()) {
            start++
            result[count++] = decode(12, prepare(packed.substring(start, start + chunk)))
            start += chunk
            if (start >= length) break
            // The character after a chunk gives the next chunk's length by its code. For example,
            // a code of 5 makes the next pass read five characters.
            chunk = packed[start].code
        }
        result as Array<String>
    }

    @Composable
    operator fun RowScope.invoke() {
        Input(
            value = texts[1],
            onValueChange = {},
            readOnly = false,
            label = texts[0],
            placeholder = texts[0],
        )
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk is XORed with 0x22 here; longer chunks reach decode as
            // they are.
            chars[0] = (chars[0].code xor 0x22).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 47
                1 -> 45
                2 -> 12
                3 -> 97
                4 -> 88
                5 -> 10
                else -> 34
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
