/*
 * Shows a disabled link labelled with the first entry of a string table that init decodes before
 * content can be read. Each chunk passes through toXorChars, which adjusts one-char chunks, and
 * then through decodeString. decodeString XORs each char with key 92 combined with a mask chosen
 * by position modulo 7. The content lambda only reads the finished table.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

internal object KitchenSinkDisabledLink {
    private val decodedStrings: Array<String>

    // Decodes the string table when the object is loaded
    init {
        val strings = Array<String?>(2) { "" }
        var index = 0
        val encoded = ""
        val length = encoded.length
        var chunkLength = '\r'
        var position = -1
        while (encoded.isNotEmpty()) {
            // The increment skips the length char that precedes every chunk after the first; the
            // first chunk's length is the starting 13.
            position++
            strings[index++] = decodeString(92, toXorChars(encoded.substring(position, position + chunkLength.code)))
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
        Link(
            text = decodedStrings[0],
            onClick = {},
            enabled = false,
        )
    }

    @JvmStatic
    private fun decodeString(key: Int, input: CharArray): String {
        var i = 0
        val size = input.size
        while (size > i) {
            // Example: position 5 uses mask 9, so that char is XORed with 9 xor 92.
            input[i] = (input[i].code xor (when (i % 7) {
                0 -> 82
                1 -> 31
                2 -> 14
                3 -> 63
                4 -> 72
                5 -> 9
                else -> 32
            } xor key)).toChar()
            i++
        }
        return String(input).intern()
    }

    @JvmStatic
    private fun toXorChars(input: String): CharArray {
        val modXorChar = input.toCharArray()
        if (modXorChar.size < 2) {
            modXorChar[0] = (modXorChar[0].code xor 0x20).toChar()
        }
        return modXorChar
    }
}
