/*
 * Gives each Tab a translated title from its name. It also holds a small string table, unpacked
 * once when the file loads, whose entries are passed to the translator only inside __for_gettext.
 */
package navigation

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.i18n.i18n

// Encoded string table: two packed blocks, every segment after the first of a block is prefixed by its length
private val strings: Array<String> = run {
    val decoded = mutableListOf<String>()
    for ((packed, firstLength, key) in listOf(Triple("", 5, 119), Triple("", 28, 21))) {
        var length = firstLength
        var index = 0
        while (packed.isNotEmpty()) {
            // A chunk takes `length` chars from `index`, and the char after it holds the next
            // length; for example, firstLength 5 takes chars 0 to 4 and reads the next length from
            // char 5.
            decoded += decodeTableEntry(key, maskTableEntry(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) break
            length = packed[index].code
            index++
        }
    }
    decoded.toTypedArray()
}

val Tab.title: String
    @Composable
    get() = localI18n.current.tr(name)

// Never called; only lets gettext extraction collect these strings
private fun __for_gettext() {
    i18n.tr(strings[2])
    i18n.tr(strings[0])
}

private fun maskTableEntry(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a chunk shorter than two chars gets this extra XOR before the per-position pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x47).toChar()
    }
    return chars
}

private fun decodeTableEntry(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt repeats every seven chars, so char 9 uses 9 % 7 = 2, which is salt 99.
        val salt = when (i % 7) {
            0 -> 41
            1 -> 63
            2 -> 99
            3 -> 41
            4 -> 73
            5 -> 69
            else -> 71
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
