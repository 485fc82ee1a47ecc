/*
 * Renders a settings field whose one link button opens the operating system's proxy settings. Its
 * label is a localized string taken from a table that is decoded once, when the file loads. The
 * decoder splits a packed string into length-prefixed segments and XORs each character with a mask
 * built from a seed and a seven-step key cycle.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.OSIntegrationManager

import compose.components.LinkButton
import compose.components.form.Field
import compose.components.form.defaultFieldPaddings

import jewel.unit

import org.xnap.commons.i18n.I18n

// Strings of this field, stored encoded; the link text key is at index 2
private val systemProxyStrings: Array<String> = decodeStringTable("", '\u000b', 48)

/**
 * The first segment's length comes from firstLength, and each later length is the character just
 * after the previous segment. The result holds at most three entries, and unfilled slots keep
 * their empty-string default.
 */
private fun decodeStringTable(packed: String, firstLength: Char, seed: Int): Array<String> {
    val result = Array<String?>(3) { "" }
    var count = 0
    var length = firstLength.code
    var index = -1
    while (packed.isNotEmpty()) {
        index++
        result[count++] = decodeString(seed, toEncodedChars(packed.substring(index, index + length)))
        index += length
        // Stops once no characters remain after the segment just read.
        if (index >= packed.length) {
            break
        }
        length = packed[index].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toEncodedChars(text: String): CharArray {
    val chars = text.toCharArray()
    // One-character segments get an extra XOR with 0x60 before the shared mask is applied.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x60).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // For example, position 9 gives 9 % 7 = 2, so the key is 5; with seed 48 the mask becomes
        // 48 xor 5 = 53.
        val key = when (position % 7) {
            0 -> 2
            1 -> 17
            2 -> 5
            3 -> 41
            4 -> 44
            5 -> 101
            else -> 96
        }
        chars[position] = (chars[position].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}

/**
 * A composable function that displays a button to open system proxy settings.
 *
 * @param i18n The internationalization instance for localized strings.
 * @param osIntegration An instance of `OSIntegrationManager` to open the system proxy settings.
 */
internal @Composable fun AnimatedVisibilityScope.SystemProxyField(
    i18n: I18n,
    osIntegration: OSIntegrationManager
) {
    // Horizontal padding is resolved left-to-right from the default field paddings, while top and
    // bottom are set to 2 and 1 units.
    Field(paddings = PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = 2.unit,
        end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit
    ), buttons = {
        LinkButton(
            i18n.tr(systemProxyStrings[2]),
            { osIntegration.openSystemProxySettings() }
        )
    })
}
