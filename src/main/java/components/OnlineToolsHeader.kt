/*
 * Builds the online-tools column header by passing ColumnHeader a translated caption, the number
 * of online entries in the model, and a collapsed flag. The caption key comes from a companion
 * table that is filled once, at class initialization, by an XOR decoding loop.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ModelJson
import org.xnap.commons.i18n.I18n

internal class OnlineToolsHeader(
    private val i18n: I18n,
    private val model: ModelJson,
    private val enforcedOnlineToolsVisibility: MutableState<Boolean?>,
    private val onlineToolsVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val caption = i18n.tr(stringTable[0])
        val countTools = model.online.size
        // A non-null enforced visibility overrides the user's toggle. For example, enforced null
        // with onlineToolsVisible true gives isCollapsed false, while enforced false gives true
        // whatever the toggle says.
        val isCollapsed = !(enforcedOnlineToolsVisibility.value ?: onlineToolsVisible.value)

        ColumnHeader(caption, countTools, isCollapsed)
    }

    companion object {
        // Decodes the obfuscated string table; after the first entry, each entry is prefixed by its length
        private val stringTable: Array<String?> = run {
            val table = Array<String?>(2) { "" }
            val encoded = ""
            var count = 0
            var chunkLength = 6
            var start = -1
            while (encoded.isNotEmpty()) {
                start++
                table[count++] = encoded.substring(start, start + chunkLength).toXorCharArray().xorDecodeString(80)
                start += chunkLength
                if (start >= encoded.length) break
                // The character after each chunk carries the next chunk's length as its code, and
                // start++ at the top of the loop steps past it.
                chunkLength = encoded[start].code
            }
            table
        }

        private fun String.toXorCharArray(): CharArray =
            toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 61).toChar() }

        private fun CharArray.xorDecodeString(key: Int): String {
            for (i in indices) {
                // Each character is XORed with the key combined with one of seven values chosen by
                // position modulo 7.
                this[i] = (this[i].code xor (key xor when (i % 7) {
                    0 -> 120
                    1 -> 91
                    2 -> 25
                    3 -> 28
                    4 -> 82
                    5 -> 61
                    else -> 61
                })).toChar()
            }
            return String(this).intern()
        }
    }
}
