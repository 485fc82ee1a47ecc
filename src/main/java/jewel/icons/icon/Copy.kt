/*
 * Builds the Copy vector from two filled paths on its first read and caches it in a file-level
 * variable. The vector's name comes from slot 1 of a table built when the file loads. That table
 * is made by cutting an encoded string into chunks and passing each chunk through prepareChars and
 * then decodeString with key 22.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

private var _copy: ImageVector? = null

// Obfuscated string table, decoded once when the file is loaded.
private val stringTable: Array<String> = run {
    // The table has two slots. Slots the loop does not reach keep their initial value.
    val table = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    // The first chunk's length is this fixed code. Each later length is the code of the character
    // just after the previous chunk.
    var chunkLength = '\u0006'.code
    var position = -1
    // There is a single string here. Reaching its end stops the loop, and the increment at the top
    // steps over each length character.
    while (encoded.isNotEmpty()) {
        position++
        table[index++] = decodeString(22, prepareChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        chunkLength = encoded[position].code
    }
    table
}

val Icon.Copy: ImageVector
    get() {
        if (_copy != null) {
            return _copy!!
        }
        _copy =
            Builder(
                    name = stringTable[1],
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The front sheet is a 10-unit square from (9,5) to (19,15).
                        moveTo(19f, 5f)
                        horizontalLineTo(9f)
                        verticalLineTo(15f)
                        horizontalLineTo(19f)
                        verticalLineTo(5f)
                        close()
                    }
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The back sheet is an L, 2 units thick, running down the left side and
                        // along the bottom from (5,9) to (15,19). It shows only where the front
                        // sheet does not cover it.
                        moveTo(5f, 9f)
                        horizontalLineTo(7f)
                        verticalLineTo(17f)
                        horizontalLineTo(15f)
                        verticalLineTo(19f)
                        horizontalLineTo(5f)
                        verticalLineTo(9f)
                        close()
                    }
                }
                .build()

        return _copy!!
    }

/**
 * A chunk of a single character is XORed once more with a fixed constant. Longer chunks are
 * returned unchanged.
 */
private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x68).toChar()
    }
    return chars
}

/**
 * The mask repeats every seven indices, so index 8 uses the same mask as index 1. Each character
 * is XORed with key XOR that mask, and the result is interned.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask =
            when (i % 7) {
                0 -> 113
                1 -> 127
                2 -> 24
                3 -> 93
                4 -> 87
                5 -> 76
                else -> 104
            }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
