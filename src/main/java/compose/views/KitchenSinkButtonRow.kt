/*
 * Decodes two button labels once, when the object is first used, from a length-prefixed packed
 * string. It then renders one enabled, focusable button with a no-op click handler in the caller's
 * row.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkButtonRow {
    // Texts are stored packed and obfuscated; each chunk is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        val result = Array<String?>(2) { "" }
        var count = 0
        val packed = ""
        val length = packed.length
        var chunk = 11
        // Starting at -1 lets the increment step over each length character. With a first chunk of
        // 11, indices 0 to 10 are read, and index 11 then holds the next chunk's length.
        var start = -1
        while (packed.isNotEmpty()) {
            start++
            result[count++] = decode(102, prepare(packed.substring(start, start + chunk)))
            start += chunk
            if (start >= length) break
            chunk = packed[start].code
        }
        result as Array<String>
    }

    @Composable
    operator fun RowScope.invoke() {
        Button(texts[1], onClick = {}, enabled = true, focusable = true)
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk gets an extra XOR with 0x76 before the shared decode step.
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Masks repeat every 7 positions, so index 9 uses the mask of index 2. Each char is
            // XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 9
                1 -> 115
                2 -> 50
                3 -> 18
                4 -> 112
                5 -> 42
                else -> 118
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
