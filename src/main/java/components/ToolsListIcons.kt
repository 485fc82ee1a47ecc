/*
 * Supplies the menu icons of the three kinds of tool rows, each handing MoreIcon a string rebuilt
 * by its own pair of helpers. Each toXorChars variant XORs a lone char with a fixed constant and
 * leaves longer input as it is; the matching decodeString then XORs every char with the caller's
 * key combined with a mask that repeats every seven positions, and interns the result. The lambdas
 * redo this decoding every time the icon composes.
 */
package components

import androidx.compose.runtime.Composable
import compose.components.MoreIcon

/** The icon of an installed tool's menu. */
internal val installedToolMenuIcon: @Composable () -> Unit = { MoreIcon(decodeString(16, toXorChars(""))) }

/** The icon of an online tool's menu. */
internal val onlineToolMenuIcon: @Composable () -> Unit = { MoreIcon(decodeString1(66, toXorChars1(""))) }

/** The icon of a manually installed tool's menu. */
internal val manualToolMenuIcon: @Composable () -> Unit = { MoreIcon(decodeString2(103, toXorChars2(""))) }

private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size == 1) {
        cs[0] = (cs[0].code xor 0x59).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
        val key = when (i2 % 7) {
            0 -> 88
            1 -> 19
            2 -> 44
            3 -> 49
            4 -> 111
            5 -> 112
            else -> 89
        }
        // Char i2 uses the mask for i2 % 7, so chars 0, 7 and 14 share one; the three decodeString
        // variants differ only in their mask tables and the key each icon passes.
        cs[i2] = (cs[i2].code xor (i xor key)).toChar()
    }
    return String(cs).intern()
}

private fun toXorChars1(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size == 1) {
        cs[0] = (cs[0].code xor 0x36).toChar()
    }
    return cs
}

private fun decodeString1(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
        val key = when (i2 % 7) {
            0 -> 14
            1 -> 108
            2 -> 77
            3 -> 109
            4 -> 58
            5 -> 66
            else -> 54
        }
        cs[i2] = (cs[i2].code xor (i xor key)).toChar()
    }
    return String(cs).intern()
}

private fun toXorChars2(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size == 1) {
        cs[0] = (cs[0].code xor 0x29).toChar()
    }
    return cs
}

private fun decodeString2(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
        val key = when (i2 % 7) {
            0 -> 106
            1 -> 13
            2 -> 49
            3 -> 53
            4 -> 19
            5 -> 31
            else -> 41
        }
        cs[i2] = (cs[i2].code xor (i xor key)).toChar()
    }
    return String(cs).intern()
}
