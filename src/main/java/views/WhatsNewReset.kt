/*
 * Acts as the storage update used by StorageUpdateTask: it sets lastShownWhatsNewVersion to the
 * second entry of a string table. The table is decoded when the object is initialized, with the
 * same packed-length layout and per-index XOR scheme as OpenUrlAction but with different
 * constants.
 */
package views

import com.jetbrains.toolbox.Storage

internal object WhatsNewReset : (Storage) -> Unit {
    private val decodedStrings: Array<String> = decodeStrings()

    // The packed table starts with a 12-char entry; every later entry is preceded by a char holding its length
    private fun decodeStrings(): Array<String> {
        val strings = Array<String?>(2) { "" }
        var strIndex = 0
        val data = ""
        val lim = data.length
        var length = 12
        // Starting at -1 makes the first entry begin at 0; with 12, it spans 0..11, char 12 holds
        // the next length and the next entry starts at 13.
        var off = -1
        while (data.isNotEmpty()) {
            off++
            strings[strIndex++] = decryptString(
                87,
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

    override fun invoke(storage: Storage) {
        storage.lastShownWhatsNewVersion = decodedStrings[1]
    }

    private fun toXorChars(encrypted: String): CharArray {
        val chars = encrypted.toCharArray()
        // A single-char entry is first XORed with 0x27 before the per-index pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x27).toChar()
        }
        return chars
    }

    private fun decryptString(
        keySeed: Int,
        keyMaterial: CharArray
    ): String {
        // The key cycles every 7 chars; for example, index 0 uses 87 xor 127 = 40.
        for (index in keyMaterial.indices) {
            val key = when (index % 7) {
                0 -> 127
                1 -> 60
                2 -> 97
                3 -> 30
                4 -> 13
                5 -> 51
                else -> 39
            }
            keyMaterial[index] = (keyMaterial[index].code xor (keySeed xor key)).toChar()
        }
        return String(keyMaterial).intern()
    }
}
