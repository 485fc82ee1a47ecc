/*
 * Renders a translated link button whose click sets the shared flag to false. Its label is the
 * third entry of a file-private table. That table is built once by slicing length-prefixed chunks
 * and XOR-decoding each chunk with a per-part key.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import compose.components.LinkButton
import org.xnap.commons.i18n.I18n

@Composable
internal fun RowScope.AppearanceBehaviorLinkButton(i18n: I18n, fullTextShown: MutableState<Boolean>) {
    val text = i18n.tr(texts[2])
    // Keying remember on the state object keeps the same lambda across recompositions until a
    // different MutableState is passed in.
    val onClick = remember(fullTextShown) { { fullTextShown.value = false } }
    LinkButton(text, onClick)
}

// Texts are stored encoded as length-prefixed chunks in two parts, each part with its own key.
private val texts: Array<String?> = run {
    val result = Array<String?>(4) { "" }
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 37
    var index = -1
    var key = 53
    var secondPart = false
    while (source.isNotEmpty()) {
        index++
        result[count++] = decode(key, prepare(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
            // The char after each chunk is not text: its code gives the next chunk's length.
            chunkLength = source[index].code
            continue
        }
        if (secondPart) break
        secondPart = true
        source = ""
        length = source.length
        chunkLength = 9
        index = -1
        key = 116
    }
    result
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra XOR before the shared decode step.
        chars[0] = (chars[0].code xor 0x1b).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions, so index 7 reuses index 0's mask.
        val mask = when (i % 7) {
            0 -> 31
            1 -> 119
            2 -> 107
            3 -> 47
            4 -> 41
            5 -> 89
            else -> 27
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
