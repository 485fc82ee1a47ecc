/*
 * Builds one HTML string from all four entries of a file-private decoded table and hands it to
 * SimpleHtmlView. Two entries are translated through i18n, and two are appended as they are.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.jewel.SimpleHtmlView
import org.xnap.commons.i18n.I18n

@Composable
internal fun AppearanceBehaviorTextContent(i18n: I18n) {
    SimpleHtmlView(buildString {
        // The table slots are appended in the order 2, 3, 1, 0, so slot order differs from display
        // order.
        append(i18n.tr(texts[2]))
        append(texts[3])
        append(i18n.tr(texts[1]))
        append(texts[0])
    })
}

// Texts are stored encoded as length-prefixed chunks in two parts, each part with its own key.
private val texts: Array<String?> = run {
    val result = Array<String?>(4) { "" }
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 4
    var index = -1
    var key = 80
    var secondPart = false
    while (source.isNotEmpty()) {
        index++
        result[count++] = decode(key, prepare(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
            // Each chunk is followed by a char whose code is the next chunk's length.
            chunkLength = source[index].code
            continue
        }
        if (secondPart) break
        secondPart = true
        source = ""
        length = source.length
        // The second part restarts at index -1 with its own first length and key. The loop breaks
        // once this part is consumed.
        chunkLength = 288
        index = -1
        key = 50
    }
    result
}

private fun prepare(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // Only one-character chunks get the extra XOR with 0x2e.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 17
            1 -> 101
            2 -> 20
            3 -> 38
            4 -> 29
            5 -> 64
            else -> 46
        }
        // Each char is XORed with key xor mask, so applying the same step twice restores the
        // input.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
