/*
 * Renders the toolbox loader with a translated label while a self-update runs. The label text
 * comes from a companion array that is built lazily from an encoded block. The block is split into
 * chunks, each preceded in the data by its length, and every chunk is XOR-decoded with a fixed key
 * and a seven-step position mask.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import org.xnap.commons.i18n.I18n

/**
 * Shows the `Loader` while the toolbox updates itself.
 *
 * This class is designed to generate a UI representation of a loader component
 * with customized labels using an internationalization framework.
 *
 * @property i18n A reference to the internationalization object used for retrieving localized strings.
 */
class SelfUpdateLoader(
    private val i18n: I18n
) {
    /**
     * Invokes the loader within the context of an AnimatedVisibilityScope. Displays a loader with
     * a translatable label associated with the second label in the predefined list.
     *
     * @param scope The AnimatedVisibilityScope in which the composable will be displayed.
     */
    @Composable
    operator fun invoke(@Suppress("unused") scope: AnimatedVisibilityScope) {
        // Only the second decoded label is used, and it goes through plain translation with no
        // substitutions.
        Loader(
            i18n.tr(labels[1])
        )
    }

    /**
     * Holds the decoded labels used by [invoke].
     */
    internal companion object {
        /**
         * Built once on first use with three slots, so a fourth chunk would overflow the array.
         */
        private val labels: Array<String> by lazy {
            val encoded = ""
            val length = encoded.length
            val result = Array(3) { "" }
            var count = 0
            // Length of the first chunk; each later length is the char right after the previous
            // chunk.
            var chunkLength = '\u0014'.code
            var offset = -1
            // Each chunk is followed by the length of the next one.
            while (encoded.isNotEmpty()) {
                // Skips the length char, and starting at -1 puts the first chunk at 0. With length
                // 20, the first chunk spans 0 to 19 and offset stops at 20.
                offset++
                result[count++] = decode(8, toMaskedChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                // Reaching the block end finishes decoding, since this view reads only a single
                // block.
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            result
        }

        /**
         * Returns the chars of [text]; a chunk shorter than two chars gets its first char masked.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Extra XOR for one-char chunks, applied before decode adds its own.
                chars[0] = (chars[0].code xor 0x3a).toChar()
            }
            return chars
        }

        /**
         * Decodes [chars] in place with [key] and a repeating seven-value mask.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 55
                    2 -> 96
                    3 -> 97
                    4 -> 120
                    5 -> 102
                    else -> 58
                }
                // The fixed key 8 passed in is combined with a position mask that repeats every
                // seven chars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned so equal labels share one pooled instance.
            return String(chars).intern()
        }
    }
}
