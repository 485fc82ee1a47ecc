/*
 * Renders one active button whose label comes from a small string table decoded once when the file
 * loads. The decoder reads an encoded string in chunks: the first chunk has a fixed length, and
 * the length of each later chunk is the code of the character just before it. Each chunk is XORed
 * with a key and a repeating mask, then interned.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

// Labels are kept encoded and decoded when the file is loaded.
private val strings: Array<String?> = decodeStrings()

@Composable fun ActiveButtonRow(scope: RowScope) {
    // The label comes from the table's second slot.
    Button(text = strings[1]!!, onClick = ActiveButtonClick, active = true)
}

private fun decodeStrings(): Array<String?> {
    val data = ""
    val table = Array<String?>(2) { "" }
    var count = 0
    var length = 11
    var pos = -1
    while (data.isNotEmpty()) {
        pos++
        table[count++] = unmask(71, flip(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        // The next chunk's length comes from the character code at pos.
        length = data[pos].code
    }
    return table
}

private fun flip(part: String): CharArray {
    val chars = part.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x43).toChar()
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    val mask = intArrayOf(54, 5, 56, 74, 80, 93, 67)
    // The character at position i is XORed with key xor mask[i % 7], so the pattern repeats every
    // seven characters.
    for (index in chars.indices) chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    return String(chars).intern()
}
