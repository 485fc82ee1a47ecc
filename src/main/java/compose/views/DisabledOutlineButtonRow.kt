/*
 * Renders one disabled, active, outlined button whose label comes from a table decoded once when
 * the file loads. The decoder reads chunks from an encoded string; each chunk after the first gets
 * its length from the character that precedes it, and each is XORed with a key and a seven-entry
 * repeating mask, then interned.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

// Labels are kept encoded and decoded when the file is loaded.
private val strings: Array<String?> = decodeStrings()

@Composable fun DisabledOutlineButtonRow(scope: RowScope) {
    Button(
        onClick = DisabledOutlineButtonClick,
        text = strings[0]!!,
        enabled = false,
        active = true,
        outline = true
    )
}

private fun decodeStrings(): Array<String?> {
    val data = ""
    val table = Array<String?>(2) { "" }
    var count = 0
    var length = 27
    var pos = -1
    while (data.isNotEmpty()) {
        pos++
        table[count++] = unmask(44, flip(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) break
        // The next chunk's length is the code of the character at pos.
        length = data[pos].code
    }
    return table
}

private fun flip(part: String): CharArray {
    val chars = part.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x78).toChar()
    return chars
}

private fun unmask(key: Int, chars: CharArray): String {
    val mask = intArrayOf(88, 107, 119, 12, 57, 19, 120)
    // The mask repeats every seven characters of the chunk.
    for (index in chars.indices) chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    return String(chars).intern()
}
