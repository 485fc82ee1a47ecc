/*
 * Renders a button that copies the tool's fullPath to the clipboard, with a translated tooltip.
 * The tooltip key comes from a string table the companion builds once, at class initialization. To
 * build it, a character string is split into chunks and each chunk goes through a position-keyed
 * XOR.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import components.CopyToClipboardButton
import org.xnap.commons.i18n.I18n

class FullPathCopyButton(private val tool: ApplicationManagerModelLocalEntryModel,private val i18n: I18n) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		CopyToClipboardButton(
			text = tool.fullPath,
			tooltip = i18n.tr(decoded_strings_xor_decode[1])
		)
	}

	companion object {
		private var decoded_strings_xor_decode = arrayOf<String>();
		init {
			var decoded_strings = mutableListOf<String>()
			var xor_cipher:String = ""
			var max_length = xor_cipher.length
			var i = 0
			var chunkLength = 33

			// The first chunk is 33 chars long. After that, the char at i gives the next chunk's
			// length by its code. For example, the length char sits at 33 and the next chunk
			// starts at 34.
			while (xor_cipher.isNotEmpty()) {
				var toXor = xor_cipher.substring(i, i + chunkLength);
				var initial_text = xor_string_to_char_array(toXor)
				var decoded = xor_decode_to_string(11, initial_text)
				decoded_strings.add(decoded)
				i += chunkLength
				if (i >= max_length) {
					break
				}
				// every further chunk is preceded by its length
				chunkLength = xor_cipher[i].code
				i++
			}

			// Padding to two entries keeps the tooltip's index-1 lookup in range.
			while (decoded_strings.size < 2) decoded_strings.add("")
			decoded_strings_xor_decode = decoded_strings.toTypedArray()
		}

		private fun xor_string_to_char_array(string: String): CharArray {
			val charArray = string.toCharArray()

			// special case if the string is 1 char -> edge case
			if (charArray.size < 2) {
				// A one-char chunk gets this extra XOR before the shared pass in
				// xor_decode_to_string.
				charArray[0] = (charArray[0].code xor 0x61).toChar()
			}
			return charArray
		}

		private fun xor_decode_to_string(xorKey: Int, text: CharArray): String {
			for (i in text.indices) {
				// The mask repeats every seven chars, so index 9 uses the index-2 mask. Each char
				// is XORed with key xor mask.
				var shiftAmount = i % 7
				var shiftMask = when (shiftAmount) {
					0 -> 0x0B
					1 -> 0x4F
					2 -> 0x08
					3 -> 0x6B
					4 -> 0x6A
					5 -> 0x01
					6 -> 0x61
					else -> 0
				}

				val xor_value = xorKey xor shiftMask
				val xored = (text[i].code xor xor_value).toChar()
				text[i] = xored
			}

			// intern returns the JVM's canonical instance, so equal decoded strings share one
			// object.
			return String(text).intern()
		}
	}

}
