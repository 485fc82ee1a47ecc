/*
 * Supplies the warning icon that Main's header shows, with its content description unpacked once
 * when the object loads.
 */
package views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.warning
import unnamed.WARNING_TEXT_COLOR

object AuthenticationWarningIcon {
    // Content description is kept masked in the binary and unmasked once on load
    private val warningDescription: String = unmask(125, flip(""))

    /**
     * The color is read through current() on each composition, so it follows whatever
     * WARNING_TEXT_COLOR resolves to at that time.
     */
    internal val warningIcon: @Composable () -> Unit = {
        Icon(
            Icon.warning,
            warningDescription,
            Modifier.size(2.25.unit),
            WARNING_TEXT_COLOR.current()
        )
    }

    private fun flip(text: String): CharArray {
        val chars = text.toCharArray()
        // This checks size == 1, so an empty array passes through untouched.
        if (chars.size == 1) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // Position 7 wraps back to mask 102.
            val mask = when (i % 7) {
                0 -> 102
                1 -> 94
                2 -> 72
                3 -> 38
                4 -> 32
                5 -> 80
                else -> 115
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
