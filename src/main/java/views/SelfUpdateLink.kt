/*
 * Renders a link button that starts the toolbox self-update, labeled with the available version
 * and bound to a keyboard shortcut. Its label templates and substitution keys come from a
 * companion array that is built on first access. To build it, an encoded block is split into
 * length-prefixed chunks and each chunk is XOR-decoded. One click handler drives both the button
 * and the shortcut, so either input triggers the same update action.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.i18n.tra
import compose.components.LinkButton
import compose.jewel.shortcut
import compose.navigation.updateToolbox
import jewel.JewelTheme
import org.xnap.commons.i18n.I18n

/**
 * Shows the link that updates the toolbox to the available version, with its shortcut.
 *
 * @property updateManager Manages update processes for the toolbox.
 * @property i18n Provides internationalization support for labels and messages.
 * @property selfUpdates Contains information about self-updates associated with the toolbox.
 */
class SelfUpdateLink(
    private val updateManager: UpdateManager,
    private val i18n: I18n,
    private val selfUpdates: UpdateInfo
) {
    /**
     * Renders the update link in the dark theme.
     *
     * @param scope Defines the visibility state context for animations and interactions of composable child elements.
     * This fulfills the animation requirements of the `AnimatedVisibilityScope`.
     */
    @Composable
    operator fun invoke(@Suppress("unused") scope: AnimatedVisibilityScope) {
        // Built once per composition and shared below, so the button and its shortcut always run
        // the identical handler.
        val onClick: () -> Unit = updateClickHandler(updateManager)
        JewelTheme(true) {
            // The label is a translated template with two named substitutions, one of them the
            // version carried by selfUpdates, and the shortcut modifier gets its own translated
            // description.
            LinkButton(
                i18n.tra(
                    labels[4],
                    labels[2] to labels[6],
                    labels[1] to selfUpdates.version
                ),
                onClick,
                Modifier.shortcut(
                    updateToolbox,
                    i18n.tra(
                        labels[5],
                        labels[3] to labels[0]
                    ),
                    onClick
                )
            )
        }
    }

    /**
     * Holds the decoded labels used by [invoke].
     */
    internal companion object {
        /**
         * Filled on first access only, and later reads reuse the same seven strings. Chunks land
         * in consecutive slots in the order they are read, so the indices used by invoke depend on
         * chunk order, and an eighth chunk would overflow the array.
         */
        private val labels: Array<String> by lazy {
            val result = Array(7) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            // Length of the first chunk; each later length is read from the char that follows the
            // previous chunk.
            var chunkLength = '\u000b'.code
            var offset = -1
            var key = 21
            var secondPart = false
            // Each chunk is followed by the length of the next one.
            while (encoded.isNotEmpty()) {
                // Steps over the length char of the previous chunk, and starting at -1 makes the
                // first chunk begin at 0. With length 11, the first chunk spans 0 to 10 and offset
                // lands on 11, where the next length is read.
                offset++
                result[count++] = decode(key, toMaskedChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                // Stops once the second block is consumed; otherwise the loop switches to that
                // block exactly once.
                if (secondPart) {
                    break
                }
                // The remaining labels come from a second block with its own key.
                encoded = ""
                length = encoded.length
                // The second block restarts the offset and uses its own first length and key.
                // Count keeps running, so its labels fill the slots after the first block's.
                chunkLength = '\u0012'.code
                offset = -1
                key = 119
                secondPart = true
            }
            result
        }

        /**
         * Returns the chars of [text]; a chunk shorter than two chars gets its first char masked.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR here before decode applies its own, so its
                // single char is transformed twice.
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        /**
         * Decodes [chars] in place with [key] and a repeating seven-value mask.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars, so index 8 takes the same mask as index 1
                // because 8 % 7 is 1.
                val mask = when (index % 7) {
                    0 -> 119
                    1 -> 92
                    2 -> 114
                    3 -> 84
                    4 -> 105
                    5 -> 112
                    else -> 50
                }
                // Key and mask are combined first, so each char is XORed with one value that
                // depends on both the block key and its position.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal labels share one string.
            return String(chars).intern()
        }
    }
}
