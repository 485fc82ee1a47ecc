/*
 * Lays out the heap-size row: a label, a narrow input and a trailing text, all aligned on their
 * text baseline. The input shows the stored heap size and sends each edit to XmxInputChange.
 * XmxInputChange shares isValidXmxState with the input, so an invalid entry turns the input to its
 * error look on the next recomposition. The label and the trailing text are lookup keys from a
 * table that the companion builds once, passed through i18n.tr.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import jewel.Input
import jewel.Label
import jewel.unit

import org.xnap.commons.i18n.I18n

/**
 * invoke must be called from composable code inside a Row, because it needs that Row's RowScope.
 */
internal class XmxRowContent(
    private val i18n: I18n,
    private val intellijSettings: IntelliJModel,
    private val isValidXmxState: MutableState<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
) {
    @Composable
    fun invoke(receiver: RowScope) {
        // alignByBaseline exists only inside a RowScope. The modifiers below resolve against the
        // inner Row's scope, which is the nearest one.
        with(receiver)
        {
            androidx.compose.foundation.layout.Row(
                content = {
                    Label(
                        modifier = Modifier
                            .alignByBaseline(),
                        text = i18n.tr(lookupStrings[0])
                    )
                    Spacer(modifier = Modifier.width(1.unit))
                    Input(
                        isError = !isValidXmxState.value,
                        value = normalizeXmx(intellijSettings.xmx ?: intellijSettings.defaultXmx)
                            .toString(),
                        modifier = Modifier
                            .alignByBaseline()
                            .width(7.unit)
                            .semantics(properties = XmxInputSemantics),
                        onValueChange = XmxInputChange(
                            intellijSettings,
                            isValidXmxState,
                            applicationManager,
                            tool
                        )
                    )
                    Spacer(modifier = Modifier.width(1.unit))
                    Text(
                        modifier = Modifier
                            .alignByBaseline(),
                        text = i18n.tr(lookupStrings[4])
                    )
                },
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically
            )
        }
    }

    private companion object {
        // Lookup keys are kept encoded and decoded once when the class loads.
        private val lookupStrings: Array<String> = run {
            // Slots are filled in order from index 0. Any slot the loop does not reach keeps its
            // initial value.
            val decodedStrings = Array(10) { "" }
            var decodedStringsIndex = 0
            var encoded = ""
            var length = encoded.length
            // The first chunk has a fixed length. After each chunk, the next character's code
            // gives the length of the following chunk. For example, the first chunk covers 0..16,
            // index 17 holds the next length n, and the next chunk covers 18..17+n.
            var chunkLength = 17
            var key = 16
            var secondPart = false
            var position = -1
            while (encoded.isNotEmpty()) {
                // position starts at -1, so this increment puts the first chunk at index 0 and
                // later steps over each length character.
                position++
                decodedStrings[decodedStringsIndex++] =
                    decode(key, prepare(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                } else if (!secondPart) {
                    // When the first string runs out, the loop switches once to a second string.
                    // That string has its own first-chunk length and key. Running out a second
                    // time ends the loop.
                    secondPart = true
                    encoded = ""
                    length = encoded.length
                    chunkLength = 64
                    key = 99
                    position = -1
                } else {
                    break
                }
            }
            decodedStrings
        }

        /**
         * Only a chunk of a single character gets an extra XOR with a fixed constant before
         * decode. Longer chunks pass through unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by its index mod 7, so the mask
         * pattern repeats every seven characters. Indices 0 and 7 share a mask, and index 6 takes
         * the else branch. Interning makes equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 51
                    1 -> 100
                    2 -> 108
                    3 -> 64
                    4 -> 15
                    5 -> 4
                    else -> 67
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
