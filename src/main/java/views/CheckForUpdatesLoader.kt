/*
 * Renders the busy indicator for an update check with a translated label; Main's header shows it
 * while its check flag is true. The label comes from a three-entry table built lazily in the
 * companion. The unpacking therefore runs on the first composition, not when the class loads.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import org.xnap.commons.i18n.I18n

/**
 * Shows the `Loader` while updates are being checked for.
 *
 * @property i18n The internationalization handler used to translate strings.
 */
class CheckForUpdatesLoader(
    private val i18n: I18n
) {
    /**
     * Composable lambda function that renders a `Loader` component.
     *
     * @param scope The current `AnimatedVisibilityScope` provided by the parent composable.
     */
    @Composable
    operator fun invoke(@Suppress("unused") scope: AnimatedVisibilityScope) {
        // Translates on every call with the I18n passed to the constructor; Main builds a new
        // instance each time it composes.
        Loader(
            i18n.tr(labels[0])
        )
    }

    /**
     * Holds the decoded labels used by [invoke].
     */
    internal companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads still unpack the table
         * only once.
         */
        private val labels: Array<String> by lazy {
            val encoded = ""
            val length = encoded.length
            val result = Array(3) { "" }
            var count = 0
            // The first chunk is 21 chars long; the char after each chunk gives the next length,
            // and the `offset++` at the top of the next pass skips over it.
            var chunkLength = '\u0015'.code
            var offset = -1
            // Each chunk is followed by the length of the next one.
            while (encoded.isNotEmpty()) {
                offset++
                result[count++] = decode(73, toMaskedChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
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
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        /**
         * Decodes [chars] in place with [key] and a repeating seven-value mask.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 4
                    2 -> 48
                    3 -> 92
                    4 -> 95
                    5 -> 1
                    else -> 81
                }
                // The key and mask are combined with XOR before being applied, so one operation
                // both masks and unmasks.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
