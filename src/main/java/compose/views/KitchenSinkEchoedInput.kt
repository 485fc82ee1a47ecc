/*
 * Shows an input with a secondary line under it that echoes what has been typed, or a fallback
 * text while the field is empty. The typed value lives in remembered state that
 * KitchenSinkTextChangeHandler updates, and each recomposition builds the echo line through
 * subText. The fixed texts come from a lazily decoded table, so decoding happens on first use
 * inside Content rather than at object load.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.Input
import jewel.unit

internal object KitchenSinkEchoedInput {
    @Composable
    fun RowScope.Content() {
        val inputText = remember { mutableStateOf("") }
        // Reading the value here subscribes this composable to the state, so each keystroke
        // recomposes the echo line.
        val textState = inputText.value

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Input(
                value = inputText.value,
                onValueChange = remember(inputText) { KitchenSinkTextChangeHandler(inputText) },
                label = strings[1],
                placeholder = strings[8]
            )
            Spacer(modifier = Modifier.height(0.75.unit))
            SecondaryText(
                text = strings[7] + subText(textState)
            )
        }
    }

    /**
     * Only the empty string takes the fallback strings[6]; whitespace is echoed as typed.
     */
    private fun subText(s: String): String {
        if (s.isEmpty()) {
            return strings[6]
        }
        return s
    }

    private val strings by lazy { decodeStrings() }

    // The texts are stored XOR-encoded in two packed blobs; each segment after the first
    // is prefixed by a char holding its length.
    private fun decodeStrings(): Array<String> {
        val decoded = Array<String?>(12) { "" }
        var count = 0
        val blobs = arrayOf("", "")
        // These are paired with blobs by index: blob 0 starts with a 27-char segment and key 98,
        // and blob 1 with 33 and key 93.
        val firstLengths = intArrayOf(27, 33)
        val keys = intArrayOf(98, 93)
        for (b in blobs.indices) {
            val blob = blobs[b]
            var segmentLength = firstLengths[b]
            var pos = 0
            while (blob.isNotEmpty()) {
                decoded[count++] = decode(keys[b], blob.substring(pos, pos + segmentLength))
                pos += segmentLength
                if (pos >= blob.length) break
                segmentLength = blob[pos].code
                // pos starts at 0 and steps past the length char right after reading it, so each
                // substring begins on data.
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun decode(key: Int, encoded: String): String {
        val chars = encoded.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x77).toChar()
        }
        for (j in chars.indices) {
            val mask = when (j % 7) {
                0 -> 114
                1 -> 86
                2 -> 15
                3 -> 27
                4 -> 106
                5 -> 56
                else -> 119
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
