/*
 * Shows a single text line whose content is decoded once, on first use of the object.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object KitchenSinkTextAlt {
    // The text is stored obfuscated.
    private val text: String = decode(46, prepare(""))

    @Composable
    operator fun invoke() {
        Text(text)
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // A length of exactly one triggers an extra XOR with 0x71 before decoding; other lengths
        // pass through unchanged.
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x71).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 76
                1 -> 32
                2 -> 6
                3 -> 65
                4 -> 64
                5 -> 45
                else -> 113
            }
            // The mask repeats every 7 chars, so index 13 shares the else-case mask of index 6.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
