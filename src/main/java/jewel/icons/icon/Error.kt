/*
 * Builds and caches a 24 by 24 dp error glyph: a filled circle with an X cut through it. The
 * vector's name comes from texts, a two-entry table. The table is read from a packed string in
 * length-prefixed segments, and each segment goes through toChars and then buildString before it
 * is stored in order. Icon.Error reads texts[1] as the name, draws on its first read only, and
 * returns the cached instance after that.
 */
@file:JvmName("ErrorKt")

package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Filled by the first read of Icon.Error and never cleared afterwards.
 */
private var _error: ImageVector? = null

/**
 * Salt cycle used by buildString; index modulo 7 selects the entry, so a character at position 8
 * uses the same salt as position 1.
 */
private val CHAR_SALT = intArrayOf(81, 48, 21, 87, 57, 80, 124)

// Decoded at class load from an encoded string table.
private val texts: Array<String> = run {
    // Two slots, filled in segment order by i. The packed string must therefore hold at most two
    // segments.
    val strings = Array(2) { "" }

    var i = 0
    val str = ""
    val ints = str.length

    // The first segment is 6 characters long; each later segment's length is the char code of the
    // character just before it. startIndex begins at -1 so the +1 at the top of the loop lands on
    // 0 the first time and steps past the length character every later time. For example, after a
    // first segment at 0..5, startIndex is 6; a character there with code 3 makes the next pass
    // read indices 7 to 9.
    var endIndex = 6
    var startIndex = -1
    do {
        startIndex += 1

        // minOf clamps the end index, so a last segment shorter than its declared length is read
        // to the end of the string instead of throwing.
        val sixChars: String = str.substring(startIndex, minOf(startIndex + endIndex, str.length))
        strings[i++] = buildString(74, toChars(sixChars))

        startIndex += endIndex
        // The test comes after the store, so at least one entry is always written, even when no
        // length character follows.
        if (startIndex >= ints) {
            break
        }

        endIndex = str[startIndex].code
    } while (true)

    strings
}


public val Icon.Error: ImageVector
    get() {
        if (_error != null) {
            return _error!!
        }
        _error = Builder(name = texts[1], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // EvenOdd makes the X sub-path, which lies wholly inside the circle, count as a hole
            // rather than being filled along with the circle.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    EvenOdd) {
                // Four cubic curves, one per quadrant, form a circle of radius 9 centred on (12,
                // 12). The control points 16.9706 and 7.0294 sit 4.9706 from the end points, about
                // 0.552 of the radius, the usual offset for a quarter circle.
                moveTo(12.0f, 21.0f)
                curveTo(16.9706f, 21.0f, 21.0f, 16.9706f, 21.0f, 12.0f)
                curveTo(21.0f, 7.0294f, 16.9706f, 3.0f, 12.0f, 3.0f)
                curveTo(7.0294f, 3.0f, 3.0f, 7.0294f, 3.0f, 12.0f)
                curveTo(3.0f, 16.9706f, 7.0294f, 21.0f, 12.0f, 21.0f)
                close()
                // The X is one twelve-sided polygon. Its inner corners sit about 1.414 from the
                // centre, and each arm ends in a short diagonal edge 2 units long, e.g. (15.351,
                // 7.235) to (16.765, 8.649).
                moveTo(15.351f, 7.235f)
                lineTo(16.765f, 8.649f)
                lineTo(13.414f, 12.0f)
                lineTo(16.703f, 15.288f)
                lineTo(15.288f, 16.703f)
                lineTo(12.0f, 13.414f)
                lineTo(8.743f, 16.671f)
                lineTo(7.329f, 15.257f)
                lineTo(10.586f, 12.0f)
                lineTo(7.221f, 8.635f)
                lineTo(8.635f, 7.222f)
                lineTo(12.0f, 10.585f)
                lineTo(15.351f, 7.235f)
                close()
            }
        }.build()
        return _error!!
    }

/**
 * Only a one-character segment is altered, by XOR with 0x7c; longer segments pass through
 * unchanged to buildString.
 */
private fun toChars(str: String): CharArray {
    val chars = str.toCharArray()
    if (str.length == 1) {
        chars[0] = (chars[0].code xor 0x7c).toChar()
    }
    return chars
}

/**
 * XORs each character with key and with the CHAR_SALT entry at index modulo 7. XOR undoes itself,
 * so running the same key and salts over the output again gives back the input. intern() returns
 * the pooled String for the result.
 */
private fun buildString(key: Int, chars: CharArray): String {
    val digest = StringBuilder(chars.size)
    chars.forEachIndexed { index, char ->
        val salt = CHAR_SALT[index % 7]
        digest.append((char.code xor key xor salt).toChar())
    }
    return digest.toString().intern()
}
