/*
 * Renders the download-cache action row: a link that starts clearing, replaced by an inline loader
 * and secondary text while a shared boolean state is true. The companion builds one string table
 * at class load, and invoke reads entries by index through i18n.tr. The click handler
 * DiskSizeEntryAction gets the same state object, so whatever it writes there decides which branch
 * the next recomposition draws.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage

import compose.components.LinkButton
import compose.components.decorations.SecondaryText

import jewel.LoaderInline
import jewel.unit

import org.xnap.commons.i18n.I18n

class DiskSizeEntryContent(private val i18n: I18n, private val diskSize: ApplicationDiskUsage) :
    @Composable
    (RowScope) -> Unit {

    companion object {
        private val XOR_TABLE = intArrayOf(98, 81, 112, 50, 69, 51, 19)
        /**
         * Built once in companion initialisation and shared by every instance; invoke reads only
         * indices 0 and 3.
         */
        private val strings: Array<String> = unpackStrings()

        // Two packed segments, each a run of length-prefixed chunks decoded with its own key.
        private fun unpackStrings(): Array<String> {
            // Six slots, preset to ""; count fills them in decode order, so a slot's index is its
            // chunk's position across both segments.
            val result = Array<String?>(6) { "" }
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 20, 28), Triple("", 19, 35))) {
                var chunkLength = firstLength
                var pos = 0
                while (data.isNotEmpty()) {
                    result[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    if (pos >= data.length) break
                    // After each chunk, the char at pos holds the next chunk's length as its code,
                    // and pos++ skips it; with firstLength 20, chars 0 to 19 form chunk one and
                    // char 20 gives the next length.
                    chunkLength = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk is first XORed with a fixed constant before decode applies
                // its mask.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask depends on position: index 9 uses key xor XOR_TABLE[2], and the table
                // repeats every seven chars.
                chars[index] = (chars[index].code xor (key xor XOR_TABLE[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    override fun invoke(scope: RowScope) {
        // remember keeps this state across recompositions of the row, so the loader persists until
        // the state is reset.
        val clearing = remember { mutableStateOf(false) }
        if (clearing.value) {
            LoaderInline(2.unit, modifier = Modifier.padding(end = 1.unit))
            SecondaryText(i18n.tr(strings[3]))
        } else {
            LinkButton(
                i18n.tr(strings[0]),
                onClick = DiskSizeEntryAction(diskSize, clearing)
            )
        }
    }
}
