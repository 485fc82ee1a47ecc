/*
 * Shows a three-way theme toggle for Light, Auto and Dark whose choice lives only in remembered
 * state, starting at Light. The object is itself a composable function of RowScope. Its three
 * labels are decoded once in init from two packed blobs into a six-slot table. Only slots 5, 3 and
 * 4 are kept, for Light, Auto and Dark.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.datamodel.Theme
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

internal object KitchenSinkThemeToggle: @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        val selected = remember { mutableStateOf(Theme.Light) }

        // The remembered callback only stores the picked theme in this local state; nothing here
        // applies it anywhere else.
        ToggleButtonGroup(
            selected.value,
            listOf(
                ToggleButtonItem(Theme.Light, lightLabel),
                ToggleButtonItem(Theme.Auto, autoLabel),
                ToggleButtonItem(Theme.Dark, darkLabel)
            ),
            remember(selected) { { newTheme: Theme ->
                selected.value = newTheme
            }}
        )
    }
    private val darkLabel: String
    private val autoLabel: String
    private val lightLabel: String
    init {
        // Two encoded blobs, each a chain of chunks where the char after a chunk gives the next chunk's length
        val decodedStrings: Array<String> = Array<String>(6) { "" }
        var writeIdx: Int = 0
        val encodedBlobs: Array<String> = arrayOf("", "")
        // Blob 0 starts with an 11-char chunk and key 85, and blob 1 with a 4-char chunk and key
        // 97.
        val firstLengths: IntArray = intArrayOf(11, 4)
        val keys: IntArray = intArrayOf(85, 97)
        for (blob in encodedBlobs.indices) {
            val encoded: String = encodedBlobs[blob]
            var chunkLength: Int = firstLengths[blob]
            var offset: Int = -1
            while (encoded.isNotEmpty()) {
                offset++
                decodedStrings[writeIdx++] = decode(keys[blob], toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
        }
        darkLabel = decodedStrings[4]
        autoLabel = decodedStrings[3]
        lightLabel = decodedStrings[5]
    }

    private fun toChars(encoded: String): CharArray {
        val chars: CharArray = encoded.toCharArray()
        // A one-char chunk gets its char XORed with 5 before the position masks are applied.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 5).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask: Int = when (index % 7) {
                0 -> 31
                1 -> 30
                2 -> 45
                3 -> 24
                4 -> 66
                5 -> 53
                else -> 5
            }
            // Example: index 4 uses mask 66, so with key 97 that char is XORed with 97 xor 66.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
