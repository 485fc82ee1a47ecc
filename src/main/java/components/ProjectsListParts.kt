/*
 * Shared pieces of the project rows: a divider that ignores its flag, and the menu icon, whose
 * argument goes through two char-wise XOR steps.
 */
package components

import androidx.compose.material.TabRowDefaults
import androidx.compose.runtime.Composable
import compose.components.MoreIcon

/** The line between two projects of the list. */
internal val projectSeparator: @Composable (Boolean) -> Unit = { TabRowDefaults.Divider() }

/** The icon of a project's menu. */
internal val projectMenuIcon: @Composable () -> Unit = { MoreIcon(decodeString(82, toXorChars(""))) }

/**
 * Only a one-char string changes, by XOR with a constant.
 */
private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size == 1) {
        cs[0] = (cs[0].code xor 0x4b).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
        // The key repeats every seven positions, so position 8 uses the same key as position 1.
        // Each char is XORed with i XOR that key.
        val key = when (i2 % 7) {
            0 -> 21
            1 -> 90
            2 -> 77
            3 -> 26
            4 -> 37
            5 -> 100
            else -> 75
        }
        cs[i2] = (cs[i2].code xor (i xor key)).toChar()
    }
    return String(cs).intern()
}
