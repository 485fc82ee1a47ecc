/*
 * Supplies the "more" menu icon for the tool-version rows. Its content description is computed
 * once, when the file loads. prepareChars flips a one-char input with 4, then decrypt2 XORs each
 * char with a seven-step cycle and the seed and interns the result.
 */
package compose.components

import androidx.compose.runtime.Composable
import jewel.Icon
import jewel.unit
import jewel.icons.Icon as Icons
import jewel.icons.icon.more

private val moreIconDescription = decrypt2(98, prepareChars(""))

internal object ToolVersionsGridIcons {
    // A composable lambda, so callers pass it straight into an icon slot. It draws a 2-unit icon
    // inside a MENU_IMAGE_BOX_SIZE box.
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.more, moreIconDescription, 2.unit, MENU_IMAGE_BOX_SIZE)
    }
}

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor 4).toChar()
    }
    return chars
}

private fun decrypt2(seed: Int, chars: CharArray): String {
    chars.forEachIndexed { index, element ->
        val constOfString2 = seed
        val keyed = element.code xor when (index % 7) {
            0 -> 4
            1 -> 40
            2 -> 96
            3 -> 77
            4 -> 57
            5 -> 44
            else -> 4
        }
        chars[index] = (keyed xor constOfString2).toChar()
    }
    val decoded = String(chars)
    return (decoded as java.lang.String).intern()
}
