/*
 * Provides the composition local through which composables reach the current Navigator. It also
 * builds the label for a back control from the navigator's previous screen. Two helper pairs turn
 * packed text into strings while the file initialises: maskTableEntry and decodeTableEntry fill
 * the strings table, and maskNavigatorMessage and decodeNavigatorMessage produce the message used
 * when no Navigator has been provided. getBackLabel reads strings[0] as its fallback key;
 * top-level initialisation builds the table before any call to it.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.demo.localI18n
import compose.navigation.Navigator

// Encoded string table: two packed blocks, every segment after the first of a block is prefixed by its length
private val strings: Array<String> = run {
    val decoded = mutableListOf<String>()
    // Each Triple holds a block, the length of its first segment and the XOR key for that block.
    // Entries from both blocks are appended to one list in order, so strings[0] is the first entry
    // the first block yields.
    for ((packed, firstLength, key) in listOf(Triple("", 4, 12), Triple("", 15, 39))) {
        var length = firstLength
        var index = 0
        // A block with no characters adds nothing; otherwise the loop reads segments until the
        // index reaches the end.
        while (packed.isNotEmpty()) {
            // The end index is not clamped, so every declared length must fit inside the block or
            // substring throws.
            decoded += decodeTableEntry(key, maskTableEntry(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) break
            // The char code at index is the next segment's length, and index++ steps past that
            // length character. With a first length of 4, the segment is 0..3; a character at 4
            // with code 5 makes the next segment 5..9.
            length = packed[index].code
            index++
        }
    }
    // Pads with an empty entry so strings[0] always has an index for getBackLabel to read.
    while (decoded.size < 1) decoded += ""
    decoded.toTypedArray()
}

/**
 * Decoded eagerly with key 56, so the message already exists before localNavigator's default
 * factory can need it.
 */
private val localNavigatorErrorMessage: String = decodeNavigatorMessage(56, maskNavigatorMessage(""))

/**
 * The default factory throws with that message. Reading localNavigator.current where no Navigator
 * has been provided therefore fails instead of yielding a value.
 */
val localNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf { error(localNavigatorErrorMessage) }

/**
 * Chooses the back text in a fixed order. When the previous screen is Screen.Main, it uses the
 * translated name of the navigator's main-page tab. Otherwise it uses the previous screen's title,
 * and when there is no previous screen or its title is null, the translation of strings[0]. It
 * reads localI18n.current, so it must run inside a composition.
 */
@Composable
fun getBackLabel(navigator: Navigator): String {
    val i18n = localI18n.current
    return if (navigator.previousScreen == Screen.Main) {
        i18n.tr(navigator.mainPageTab.name)
    }
    else {
        navigator.previousScreen?.title ?: i18n.tr(strings[0])
    }
}

/**
 * A one-character entry gets an extra XOR with 0x61 before decodeTableEntry; longer entries pass
 * through unchanged.
 */
private fun maskTableEntry(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
    }
    return chars
}

/**
 * XORs each character in place with key combined with a salt chosen by i modulo 7, so the salts
 * repeat every seven characters. Applying it twice with the same key restores the input, and the
 * result is interned.
 */
private fun decodeTableEntry(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 125
            1 -> 43
            2 -> 94
            3 -> 101
            4 -> 80
            5 -> 100
            else -> 97
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}

/**
 * Same one-character rule as maskTableEntry, but with mask 0x48 and a test for exactly one
 * character.
 */
private fun maskNavigatorMessage(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor 0x48).toChar()
    }
    return chars
}

/**
 * Uses its own salt cycle, separate from decodeTableEntry's. Text packed for one decoder does not
 * read back correctly through the other, even with the same key.
 */
private fun decodeNavigatorMessage(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 81
            1 -> 57
            2 -> 77
            3 -> 59
            4 -> 89
            5 -> 33
            else -> 72
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
