/*
 * Shows the settings icon at size 2.unit, with an accessibility description decoded once when the
 * object is first used.
 */
package compose.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Settings

object KitchenSinkIcon {
    // The content description is stored obfuscated.
    private val contentDescription: String = decode(70, prepare(""))

    @Composable
    operator fun invoke() {
        Icon(
            Icon.Settings,
            contentDescription = contentDescription,
            modifier = Modifier.size(2.unit),
        )
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // Only an input of exactly one character gets the extra XOR with 0x45; any other length
        // goes to decode unchanged.
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x45).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 13
                1 -> 120
                2 -> 57
                3 -> 17
                4 -> 127
                5 -> 123
                else -> 69
            }
            // Each char is XORed with key xor a mask picked by index mod 7, so index 7 reuses the
            // mask of index 0. The result is interned, so equal texts share one instance.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
