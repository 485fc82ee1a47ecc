/*
 * Renders a menu entry's text by translating the second entry of a two-slot string table that the
 * companion object builds once from a packed string.
 */
package components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import org.xnap.commons.i18n.I18n

internal class InstalledToolMenuContent(
    private val i18n: I18n,
) {

    @Composable
    operator fun invoke() {
        // The key is passed through i18n.tr on every composition, so the shown text follows the
        // current translation.
        Text(text = i18n.tr(strings[1]))
    }

    private companion object {

        // Encoded string table; the second entry is the translation key
        val strings: Array<String?> = decodeTable("")

        // Splits the packed text into length-prefixed chunks and decodes each one
        private fun decodeTable(packed: String): Array<String?> {
            // Sized for two chunks, so the packed text must hold at most two.
            val result = Array<String?>(2) { "" }
            val packedLength = packed.length
            var count = 0
            // Only the first chunk's length is fixed; each later length is read from the single
            // character that follows the previous chunk.
            var chunkLength = 21
            var index = -1
            while (packed.isNotEmpty()) {
                // With index starting at -1, the first pass reads characters 0 to 20, leaves index
                // at 21 to read the next length there, and the next chunk starts at 22.
                index++
                result[count++] = decode(90, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= packedLength) {
                    break
                }
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 100
                    1 -> 89
                    2 -> 24
                    3 -> 11
                    4 -> 15
                    5 -> 26
                    else -> 84
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
