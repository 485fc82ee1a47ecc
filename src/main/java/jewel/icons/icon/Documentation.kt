/*
 * Builds the Documentation vector on its first read and caches it in a file-level variable. It is
 * one filled path of three subpaths: the outline of two overlapping pages, then the inner edge of
 * each page. The vector's name is slot 0 of a table decoded when the file loads, with key 49 and
 * this file's own chunk length, masks and private helpers.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

private var _documentation: ImageVector? = null

// Obfuscated string table, decoded once when the file is loaded.
private val stringTable: Array<String> = run {
    // Two slots are filled from index 0. A slot the loop does not reach keeps its initial value.
    val table = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    // The first chunk's length is this character's code. Each later length is taken from the
    // character that follows a chunk.
    var chunkLength = '\r'.code
    var position = -1
    while (encoded.isNotEmpty()) {
        position++
        table[index++] = decodeString(49, prepareChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        // This is reached only while characters remain past the chunk just read.
        chunkLength = encoded[position].code
    }
    table
}

val Icon.Documentation: ImageVector
    get() {
        if (_documentation != null) {
            return _documentation!!
        }
        _documentation =
            Builder(
                    name = stringTable[0],
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The outer outline joins a front page, x 3 to 14 and y 8 to 22, with a
                        // back page, x 10 to 21 and y 3 to 17. The back page's top-right corner is
                        // cut diagonally from (17.625,3) to (21,6). Cubic curves round the front
                        // page's bottom corners and the back page's bottom-right corner.
                        moveTo(17.625f, 3.0001f)
                        lineTo(10f, 2.9971f)
                        verticalLineTo(7.9971f)
                        lineTo(3f, 8.0001f)
                        verticalLineTo(19.9571f)
                        curveTo(3f, 21.0855f, 4.029f, 22.0001f, 5.2984f, 22.0001f)
                        horizontalLineTo(12.0079f)
                        curveTo(13.2462f, 22.0001f, 14f, 21.1008f, 14f, 20.0001f)
                        verticalLineTo(17.0001f)
                        horizontalLineTo(18.7466f)
                        curveTo(19.9911f, 17.0001f, 21f, 16.1034f, 21f, 14.9971f)
                        verticalLineTo(6.0001f)
                        lineTo(17.625f, 3.0001f)
                        close()
                        // The second subpath follows the front page's inner edge, x 5 to 12 and y
                        // 10 to 20. It steps in where the back page overlaps the front.
                        moveTo(12f, 20.0001f)
                        lineTo(5f, 19.9571f)
                        verticalLineTo(9.9971f)
                        horizontalLineTo(10f)
                        verticalLineTo(14.9971f)
                        curveTo(10f, 16.1016f, 10.7574f, 17.0001f, 12f, 17.0001f)
                        verticalLineTo(20.0001f)
                        close()
                        // The third subpath follows the back page's inner edge, x 12 to 19 and y 5
                        // to 15. Its step at x 15.375 between y 5 and 8 leaves room for the cut
                        // corner.
                        moveTo(15.375f, 5.0001f)
                        verticalLineTo(8.0001f)
                        horizontalLineTo(19f)
                        verticalLineTo(15.0001f)
                        horizontalLineTo(12f)
                        verticalLineTo(5.0001f)
                        horizontalLineTo(15.375f)
                        close()
                    }
                }
                .build()

        return _documentation!!
    }

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    // A chunk of a single character is XORed once more with this constant. Longer chunks are
    // returned unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask is chosen by index mod 7, so indices 0, 7 and 14 share one mask. Each character
        // is XORed with key XOR that mask before the string is interned.
        val mask =
            when (i % 7) {
                0 -> 121
                1 -> 100
                2 -> 25
                3 -> 111
                4 -> 113
                5 -> 124
                else -> 93
            }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
