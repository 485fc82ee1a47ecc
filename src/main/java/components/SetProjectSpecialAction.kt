/*
 * A settings change that marks the entry's project special under settingKeys[0]. ProjectsManager
 * reads that same key back to set the project's special flag.
 */
package components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.SelfSettings

class SetProjectSpecialAction(private val entry: ApplicationManagerModelProjectEntry) : (SelfSettings) -> Unit {
    companion object {
        internal val settingKeys = unpack("")

        // Splits the packed string into length-prefixed chunks and decodes each one
        private fun unpack(packed: String): Array<String> {
            val keys = Array(2) { "" }
            var count = 0
            // The first chunk is six chars long, and each later length is the code of the char
            // right after the previous chunk. With 11 chars whose char 6 has code 4, the chunks
            // are chars 0 to 5 and 7 to 10. At most two keys fit, and slots not reached keep their
            // initial value.
            var length = 6
            var index = -1
            while (packed.isNotEmpty()) {
                index++
                keys[count++] = decode(26, toCharBuffer(packed.substring(index, index + length)))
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
            // A one-char chunk is XORed with a constant, and longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        // XORs every char with the key and a position-dependent mask
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions.
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 20
                    2 -> 24
                    3 -> 102
                    4 -> 125
                    5 -> 16
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Always sets the flag to true; nothing in this action clears it.
     */
    override fun invoke(settings: SelfSettings) {
        settings.setSpecialProject(
            entry.project.fullPath,
            settingKeys[0],
            true
        )
    }
}
