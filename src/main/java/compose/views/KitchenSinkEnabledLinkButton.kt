/*
 * Shows an enabled link button labelled with the second entry of a two-slot table decoded in init,
 * so the lambda in content never decodes. toXorChars XORs the lone char of a one-char chunk with
 * 0x37. decodeString then XORs each char with key 43 combined with a mask chosen by position
 * modulo 7.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

internal object KitchenSinkEnabledLinkButton {
    private val decodedStrings: Array<String>

    // Decodes the string table when the object is loaded
    init {
        val strings = Array<String?>(2) { "" }
        var index = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = '\u000b'
        var position = -1
        while (encoded.isNotEmpty()) {
            position++
            strings[index++] = decodeString(43, toXorChars(encoded.substring(position, position + chunkLength.code)))
            // After a chunk, position points at the next chunk's length char; reaching the end
            // stops decoding.
            position += chunkLength.code
            if (position >= length) {
                break
            }
            chunkLength = encoded[position]
        }
        @Suppress("UNCHECKED_CAST")
        decodedStrings = strings as Array<String>
    }

    val content: @Composable RowScope.() -> Unit = {
        LinkButton(
            text = decodedStrings[1],
            onClick = {},
            enabled = true,
        )
    }

    @JvmStatic
    private fun decodeString(key: Int, input: CharArray): String {
        var i = 0
        val size = input.size
        while (size > i) {
            // Example: position 13 gives 13 % 7 = 6, the else branch, so that char is XORed with
            // 55 xor 43.
            input[i] = (input[i].code xor (when (i % 7) {
                0 -> 61
                1 -> 59
                2 -> 81
                3 -> 39
                4 -> 63
                5 -> 94
                else -> 55
            } xor key)).toChar()
            i++
        }
        return String(input).intern()
    }

    @JvmStatic
    private fun toXorChars(input: String): CharArray {
        val modXorChar = input.toCharArray()
        if (modXorChar.size < 2) {
            modXorChar[0] = (modXorChar[0].code xor 0x37).toChar()
        }
        return modXorChar
    }
}
