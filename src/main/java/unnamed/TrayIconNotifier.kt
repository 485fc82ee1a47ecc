/*
 * Shows a notification text on a TrayIcon through the Win32 interop. The title is fixed and comes
 * from a string table that the companion unpacks once when the class loads.
 */
package unnamed

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.WString

internal class TrayIconNotifier(
    private val icon: TrayIcon
) {
    /**
     * Passes the icon's pointer, the title from the table and the message, each text wrapped as a
     * WString for the native wide-char call.
     */
    suspend operator fun invoke(message: String) {
        NativeInteropWin32.showNotification(
            icon.trayIconPtr,
            WString(decryptedStrings[0]),
            WString(message)
        )
    }

    private companion object {
        // Strings are kept masked in the binary and unmasked once on class load
        private val decryptedStrings: Array<String> = decodeAll("")

        private fun decodeAll(packed: String): Array<String> {
            val result = Array<String?>(2) { "" }
            val length = packed.length
            var count = 0
            // The first chunk is 17 chars long; every later length is the char that follows the
            // previous chunk, which `position` then skips.
            var chunkLength = '\u0011'.code
            var position = -1
            while (packed.isNotEmpty()) {
                position++
                result[count++] = unmask(78, flip(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = packed[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun flip(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a chunk shorter than two chars has its first char XORed with 0x24.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x24).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Position 10 uses 10 % 7 = 3, which is mask 116, combined with the key.
                val mask = when (i % 7) {
                    0 -> 86
                    1 -> 62
                    2 -> 67
                    3 -> 116
                    4 -> 118
                    5 -> 78
                    else -> 36
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
