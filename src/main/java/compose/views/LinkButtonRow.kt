/*
 * Shows a link button labelled with the second entry of a table decoded at file load, with
 * LinkButtonClick as its handler. decodeStrings starts with an 11-char chunk and reads each later
 * chunk length from the char after the previous chunk. Each chunk then passes through flip and
 * unmask.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.LinkButton

// Labels are kept encoded and decoded when the file is loaded.
private val strings: Array<String?> = decodeStrings()

@Composable fun LinkButtonRow(scope: RowScope) {
    LinkButton(
        text = strings[1]!!,
        onClick = LinkButtonClick
    )
}

private fun decodeStrings(): Array<String?> {
    val data = ""
    val table = Array<String?>(2) { "" }
    var count = 0
    var length = 11
    var pos = -1
    while (data.isNotEmpty()) {
        pos++
        table[count++] = unmask(76, flip(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        length = data[pos].code
    }
    return table
}

private fun flip(part: String): CharArray {
    val chars = part.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x15).toChar()
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    val mask = intArrayOf(60, 95, 17, 63, 123, 46, 21)
    // Example: index 9 uses mask[9 % 7] = 17, so that char is XORed with 76 xor 17.
    for (index in chars.indices) chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    return String(chars).intern()
}
