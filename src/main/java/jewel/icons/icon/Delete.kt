/*
 * Builds the Delete vector from two filled paths on its first read and keeps it in a file-level
 * cache: a slanted strip above, and a body below that narrows toward its curved bottom. The
 * vector's name is slot 1 of a table decoded when the file loads. It uses the same chunk layout as
 * the other icon files, but with its own key, its own first-chunk length and its own file-private
 * helpers.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

private var _delete: ImageVector? = null

// Obfuscated string table, decoded once when the file is loaded.
private val stringTable: Array<String> = run {
    // Two slots are filled in order. A slot the loop does not reach keeps its initial value.
    val table = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    // Only the first chunk's length is fixed. Each later length is read from the character just
    // after the previous chunk.
    var chunkLength = '\u0006'.code
    var position = -1
    while (encoded.isNotEmpty()) {
        position++
        table[index++] = decodeString(1, prepareChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        // This runs only while characters remain, and it reads the next chunk's length just past
        // the chunk it has finished.
        chunkLength = encoded[position].code
    }
    table
}

val Icon.Delete: ImageVector
    get() {
        if (_delete != null) {
            return _delete!!
        }
        _delete =
            Builder(
                    name = stringTable[1],
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The strip runs from about (6.34,8.58) on the left up to (17.54,5.38) on
                        // the right. Cubic curves round its upper corners.
                        moveTo(7.2706f, 5.3128f)
                        lineTo(15.1333f, 3.0648f)
                        lineTo(15.1343f, 3.0658f)
                        curveTo(16.0536f, 2.8026f, 17.0039f, 3.3646f, 17.2579f, 4.3218f)
                        lineTo(17.5392f, 5.3798f)
                        lineTo(6.3413f, 8.5797f)
                        lineTo(6.0629f, 7.5297f)
                        curveTo(5.9402f, 7.0689f, 5.9985f, 6.5761f, 6.2251f, 6.1602f)
                        curveTo(6.4517f, 5.7443f, 6.8279f, 5.4394f, 7.2706f, 5.3128f)
                        close()
                    }
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The body's top edge is at y 10, from x 6.48 to 18. It narrows to about x
                        // 7.62 to 16.86 at y 20.77, and curved corners carry it down to y 22.
                        moveTo(6.4795f, 9.9999f)
                        horizontalLineTo(18f)
                        lineTo(16.8556f, 20.7667f)
                        curveTo(16.7428f, 21.5005f, 16.1208f, 22.0303f, 15.4079f, 21.9997f)
                        horizontalLineTo(9.0716f)
                        curveTo(8.3588f, 22.0303f, 7.7367f, 21.5005f, 7.6239f, 20.7667f)
                        lineTo(6.4795f, 9.9999f)
                        close()
                    }
                }
                .build()

        return _delete!!
    }

/**
 * A one-character chunk gets an extra XOR with this file's constant. Longer chunks pass through
 * unchanged.
 */
private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x34).toChar()
    }
    return chars
}

/**
 * Character i is XORed with key XOR the mask for i mod 7, so the pattern restarts at i = 7. The
 * result is interned.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask =
            when (i % 7) {
                0 -> 90
                1 -> 73
                2 -> 26
                3 -> 95
                4 -> 107
                5 -> 123
                else -> 52
            }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
