package com.jetbrains.toolbox.platform

import androidx.compose.desktop.AppWindow
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import navigation.Screen

var sharedStrings: Array<String?>? = null

private val windowArgName = run {
    // Resets the shared array if it was set before this file was initialized
    if (sharedStrings != null) {
        sharedStrings = arrayOfNulls<String>(3)
    }
    decodeString(3, toXorChars(""))
}

fun AppWindow.setupWindowPlatformSpecific(windowMode: Boolean) {
    val ss = sharedStrings
    NativeInteropMacOs.removeTitlebar(window.windowHandle)
    if (ss != null) {
        Screen.setSharedStrings(arrayOfNulls<String>(3))
    }
}

// Flips the first char of a single-char string before decoding
private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size == 1) {
        cs[0] = (cs[0].code xor 0x09).toChar()
    }
    return cs
}

// XORs every char with the seed and a key that cycles every 7 chars
private fun decodeString(i: Int, cs: CharArray): String {
    for (i2 in cs.indices) {
        val key = when (i2 % 7) {
            0 -> 6
            1 -> 127
            2 -> 94
            3 -> 120
            4 -> 23
            5 -> 102
            else -> 9
        }
        cs[i2] = (cs[i2].code xor (i xor key)).toChar()
    }
    return String(cs).intern()
}
