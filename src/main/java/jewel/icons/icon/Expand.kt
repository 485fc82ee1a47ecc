/*
 * Builds and caches a right-pointing chevron: a 24 by 24 dp vector with no visible fill, only a
 * 2-unit stroke through (9, 19), (16, 12) and (9, 5). Its name is texts[1], from a two-entry table
 * read with the same length-prefixed loop as the other icon files, but with this file's key, mask
 * and CHAR_SALT. The Icon.expand getter builds the vector on first read and returns the cached one
 * afterwards.
 */
@file:JvmName("ExpandKt")

package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon
import navigation.Screen

/**
 * Holds the chevron after the first read of Icon.expand.
 */
private var _expand: ImageVector? = null
/**
 * Public and mutable; nothing in this file assigns it any value other than null.
 */
var screens: Array<Screen>? = null

private val CHAR_SALT = intArrayOf(22, 120, 49, 28, 84, 46, 67)

// Decoded at class load from an encoded string table.
private val texts: Array<String> = run {
    val strings = Array(2) { "" }

    var i = 0
    screens = null
    val str = ""
    val ints = str.length

    // The first segment is 6 characters; after it, the char code just before each segment gives
    // that segment's length.
    var endIndex = 6
    var startIndex = -1
    do {
        startIndex += 1

        val sixChars: String = str.substring(startIndex, minOf(startIndex + endIndex, str.length))
        // The key 10 here, this file's toChars mask and CHAR_SALT must all match whatever produced
        // the packed string. The same text run through another icon file's helpers comes out
        // different.
        strings[i++] = buildString(10, toChars(sixChars))

        startIndex += endIndex
        if (startIndex >= ints) {
            break
        }

        endIndex = str[startIndex].code
    } while (true)

    strings
}


public val Icon.expand: ImageVector
    get() {
        if (_expand != null) {
            return _expand!!
        }
        _expand = Builder(name = texts[1], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // The fill is fully transparent and the path stays open, so only the stroke shows. The
            // two segments meet at a right angle; its miter ratio of about 1.41 is under the limit
            // of 4, so the tip at (16, 12) stays sharp.
            path(fill = SolidColor(Color(0x0)), stroke = SolidColor(Color(0xFF19191C)),
                    strokeLineWidth = 2.0f, strokeLineCap = Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 4.0f, pathFillType = NonZero) {
                moveTo(9.0f, 19.0f)
                lineTo(16.0f, 12.0f)
                lineTo(9.0f, 5.0f)
            }
        }.build()
        return _expand!!
    }

private fun toChars(str: String): CharArray {
    val chars = str.toCharArray()
    // A one-character segment is XORed with 0x43 before salting; longer ones pass through
    // unchanged.
    if (str.length == 1) {
        chars[0] = (chars[0].code xor 0x43).toChar()
    }
    return chars
}

/**
 * XORs each character with key and with CHAR_SALT[index % 7], so the salts repeat every seven
 * characters.
 */
private fun buildString(key: Int, chars: CharArray): String {
    val digest = StringBuilder(chars.size)
    chars.forEachIndexed { index, char ->
        val salt = CHAR_SALT[index % 7]
        digest.append((char.code xor key xor salt).toChar())
    }
    return digest.toString().intern()
}
