/*
 * Shows one text line, decoded once when the object is first used.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

object KitchenSinkText {
    // The text is stored obfuscated.
    private val text: String = decode(98, prepare(""))

    @Composable
    operator fun invoke() {
        Text(text)
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // Only an input of exactly one character takes the extra XOR with 0x57.
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 66
                1 -> 82
                2 -> 77
                3 -> 109
                4 -> 85
                5 -> 41
                else -> 87
            }
            // Each char is XORed with key xor a mask chosen by index mod 7, then the string is
            // interned.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
