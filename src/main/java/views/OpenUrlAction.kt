/*
 * Opens a fixed URL through the OS integration manager. The URL is taken from a string table that
 * the companion object builds once, when it is initialized, by splitting a packed string into
 * entries and unmasking each one.
 */
package views

import com.jetbrains.toolbox.OSIntegrationManager

internal class OpenUrlAction(private val uriHandler: OSIntegrationManager) {
    private companion object {
        @JvmField
        val decodedStrings = decodeStrings()

        // The packed table starts with a 29-char entry; every later entry is preceded by a char holding its length
        @Suppress("SpellCheckingInspection")
        private fun decodeStrings(): Array<String> {
            // Every slot is pre-filled with an empty string, so the unchecked cast at the end
            // never sees a null.
            val strings = Array<String?>(2) { "" }
            var strIndex = 0
            val data = ""
            val lim = data.length
            var length = 29
            // The offset starts at -1 so the first off++ lands on 0. After each entry, off +=
            // length points at the next length char, which the next off++ skips; with 29, the
            // first entry spans 0..28, char 29 holds the next length and the next entry starts at
            // 30.
            var off = -1
            while (data.isNotEmpty()) {
                off++
                strings[strIndex++] = decryptString(
                    83,
                    toXorChars(data.substring(off, off + length))
                )
                off += length
                if (off >= lim) {
                    break
                }
                length = data[off].code
            }
            @Suppress("UNCHECKED_CAST")
            return (strings as Array<String>)
        }

        private fun toXorChars(encrypted: String): CharArray {
            val chars = encrypted.toCharArray()
            // A single-char entry gets an extra XOR with 0x42 before the shared per-index pass in
            // decryptString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun decryptString(
            keySeed: Int,
            keyMaterial: CharArray
        ): String {
            // Each char is XORed with keySeed xor a key chosen by index % 7; for example, index 8
            // picks 125, and 83 xor 125 = 46.
            for (index in keyMaterial.indices) {
                val key = when (index % 7) {
                    0 -> 15
                    1 -> 125
                    2 -> 5
                    3 -> 99
                    4 -> 122
                    5 -> 85
                    else -> 66
                }
                keyMaterial[index] = (keyMaterial[index].code xor (keySeed xor key)).toChar()
            }
            // intern returns the pooled instance of the result.
            return String(keyMaterial).intern()
        }
    }

    suspend fun run() {
        uriHandler.openUrl(decodedStrings[0])
    }
}
