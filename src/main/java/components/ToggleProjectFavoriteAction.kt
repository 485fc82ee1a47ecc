/*
 * Flips the favourite mark of one project: invoked with the app's settings, it stores the opposite
 * of the project's current favorite flag for the project's full path, under the first entry of
 * settingKeys. The keys are built once, when the companion object is initialised, by cutting a
 * packed string into length-prefixed chunks and XOR-decoding each chunk into an interned string.
 */
package components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings

class ToggleProjectFavoriteAction(private val entry: ApplicationManagerModelProjectEntry) : (SelfSettings) -> Unit {

    companion object {
        internal val settingKeys = unpack("")

        // Splits the packed string into length-prefixed chunks and decodes each one
        private fun unpack(packed: String): Array<String> {
            // Holds at most two keys, so a packed string with a third chunk would throw
            // ArrayIndexOutOfBoundsException.
            val keys = Array(2) { "" }
            var count = 0
            var length = 8
            // The first chunk has a fixed length of 8, and index starts one before it so the
            // increment at the top of the loop lands on 0. Each later chunk follows one char whose
            // code is its length: after chunk 0..7 index is 8, packed[8] gives the next length n,
            // and the next pass reads from 9 up to 9 + n.
            var index = -1
            while (packed.isNotEmpty()) {
                index++
                keys[count++] = decode(108, toCharBuffer(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    break
                }
                length = packed[index].code
            }
            return keys
        }

        private fun toCharBuffer(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a single-char chunk gets this extra XOR before decode; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        // XORs every char with the key and a position-dependent mask
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars, so chars 0 and 7 share a mask.
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 90
                    2 -> 2
                    3 -> 104
                    4 -> 62
                    5 -> 3
                    else -> 27
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Writes !favorite, so the stored value is the opposite of what the entry held when this ran.
     */
    override fun invoke(settings: SelfSettings){
        settings.setSpecialProject(
            entry.project.fullPath,
            settingKeys[0],
            !entry.project.favorite
        )
    }
}
