/*
 * Decodes three texts once, on first use, from a length-prefixed packed string. It shows an
 * enabled input with the first text as its value and the second as both label and placeholder, and
 * its change handler does nothing.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Input

object KitchenSinkInputRowAlt {
    // Texts are stored packed and obfuscated; each chunk is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        val result = Array<String?>(3) { "" }
        var count = 0
        val packed = ""
        val length = packed.length
        var chunk = 14
        var start = -1
        while (packed.isNotEmpty()) {
            // The increment skips the length character before each chunk. The first chunk's length
            // of 14 is fixed rather than read.
            start++
            result[count++] = decode(90, prepare(packed.substring(start, start + chunk)))
            start += chunk
            if (start >= length) break
            chunk = packed[start].code
        }
        result as Array<String>
    }

    @Composable
    operator fun RowScope.invoke() {
        Input(
            value = texts[0],
            onValueChange = {},
            enabled = true,
            label = texts[1],
            placeholder = texts[1],
        )
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character chunk is XORed with 0x59 here before the shared decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 118
                1 -> 78
                2 -> 26
                3 -> 71
                4 -> 66
                5 -> 67
                else -> 89
            }
            // Masks repeat every 7 indices, so index 8 uses the mask of index 1.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
