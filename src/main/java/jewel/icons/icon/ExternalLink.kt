/*
 * Builds and caches an external-link arrow pointing up and right, made of three filled bars on a
 * 24-unit viewport. The vector's name is texts[0], read from a packed table whose first segment is
 * 12 characters long rather than the 6 used elsewhere; each later segment's length comes from the
 * character before it. Each segment passes through toChars and buildString with key 75.
 * Icon.ExternalLink builds on first read and returns the cached instance on later reads.
 */
@file:JvmName("ExternalLinkKt")

package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Set by the first read of Icon.ExternalLink and reused after that.
 */
private var _externalLink: ImageVector? = null

/**
 * Per-file salt cycle read by buildString at index modulo 7.
 */
private val CHAR_SALT = intArrayOf(93, 75, 69, 77, 90, 51, 72)

    // Decoded at class load from an encoded string table.
    private val texts: Array<String> = run {
        // Two slots, so the packed string may hold at most two segments.
        val strings = Array(2) { "" }

        var i = 0
        val str = ""
        val ints = str.length

        // Starting at -1 and adding 1 before each read lets the first pass begin at 0. Every later
        // pass skips the length character, so a code-4 character at index 12 makes the second
        // segment cover indices 13 to 16.
        var endIndex = 12
        var startIndex = -1
        do {
            startIndex += 1

            // minOf keeps a short final segment from running past the end of the string.
            val twelveChars: String = str.substring(startIndex, minOf(startIndex + endIndex, str.length))
            strings[i++] = buildString(75, toChars(twelveChars))

            startIndex += endIndex
            // Checked after the store, so one entry is always written even if no length character
            // follows.
            if (startIndex >= ints) {
                break
            }

            endIndex = str[startIndex].code
        } while (true)

        strings
    }


public val Icon.ExternalLink: ImageVector
    get() {
        if (_externalLink != null) {
            return _externalLink!!
        }
        // Only the first table entry is used here, unlike the Error and expand files, which read
        // texts[1].
        _externalLink = Builder(name = texts[0], defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // Top bar: a 10 by 2 rectangle from x 8 to 18 and y 6 to 8.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    NonZero) {
                moveTo(8.0f, 6.0f)
                horizontalLineToRelative(10.0f)
                verticalLineToRelative(2.0f)
                horizontalLineToRelative(-10.0f)
                close()
            }
            // Vertical bar: x 16 to 18, y 6 to 16. It overlaps the top bar on its right end,
            // forming the arrow's corner.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    NonZero) {
                moveTo(16.0f, 16.0f)
                lineToRelative(0.0f, -10.0f)
                lineToRelative(2.0f, -0.0f)
                lineToRelative(0.0f, 10.0f)
                close()
            }
            // Diagonal shaft: 11.1306 along each axis is about 15.74 units along the 45-degree
            // line, and the 1.4142 step on each axis gives a width of 2. This matches the other
            // bars.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f, pathFillType =
                    NonZero) {
                // The start point (5.2285, 17.2982) plus (11.1306, -11.1306) reaches (16.3591,
                // 6.1676), inside the corner where the two bars meet.
                moveTo(5.2285f, 17.2982f)
                lineToRelative(11.1306f, -11.1306f)
                lineToRelative(1.4142f, 1.4142f)
                lineToRelative(-11.1306f, 11.1306f)
                close()
            }
        }.build()
        return _externalLink!!
    }

private fun toChars(str: String): CharArray {
    val chars = str.toCharArray()
    // A one-character segment is XORed with 0x48 before salting; longer ones are left as they are.
    if (str.length == 1) {
        chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
}

/**
 * XORs each character with key and with CHAR_SALT[index % 7], then interns the result.
 */
private fun buildString(key: Int, chars: CharArray): String {
    val digest = StringBuilder(chars.size)
    chars.forEachIndexed { index, char ->
        val salt = CHAR_SALT[index % 7]
        digest.append((char.code xor key xor salt).toChar())
    }
    return digest.toString().intern()
}
