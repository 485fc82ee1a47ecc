/*
 * Composable row content with a translated link button that opens the tool's full path through
 * OSIntegrationManager when clicked. The label key comes from a companion table built once at
 * class load. To build it, a character string is split into length-framed chunks and each chunk is
 * decoded with key 106 and a seven-step mask.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.LinkButton
import org.xnap.commons.i18n.I18n

class LinkButtonContent(private val i18n: I18n, private val osIntegration: OSIntegrationManager, private val tool: ApplicationManagerModelLocalEntryModel) :
	@Composable
	(RowScope) -> Unit {
	@Composable
	override fun invoke(scope: RowScope) {
		// Reading index 2 requires the table to hold at least three entries, which the padding in
		// init ensures.
		LinkButton(i18n.tr(decoded_strings_xor_decode[2]), OpenPathAction(osIntegration, tool))
	}

	companion object {
		private var decoded_strings_xor_decode = arrayOf<String>();
		init {
			var decoded_strings = mutableListOf<String>()
			var xor_cipher:String = ""
			var max_length = xor_cipher.length
			var i = 0
			// The first chunk is 16 chars long. Each later chunk is preceded by one char whose
			// code gives its length, so a second chunk starts at 17.
			var chunkLength = 16

			while (xor_cipher.isNotEmpty()) {
				var toXor = xor_cipher.substring(i, i + chunkLength);
				var initial_text = xor_string_to_char_array(toXor)
				var decoded = xor_decode_to_string(106, initial_text)
				decoded_strings.add(decoded)
				i += chunkLength
				if (i >= max_length) {
					break
				}
				// every further chunk is preceded by its length
				chunkLength = xor_cipher[i].code
				i++
			}

			// Pads the table to three entries so the label lookup at index 2 stays in range.
			while (decoded_strings.size < 3) decoded_strings.add("")
			decoded_strings_xor_decode = decoded_strings.toTypedArray()
		}

		private fun xor_string_to_char_array(string: String): CharArray {
			val charArray = string.toCharArray()

			// special case if the string is 1 char -> edge case
			if (charArray.size < 2) {
				// A one-char chunk is XORed once more here, before the per-position pass.
				charArray[0] = (charArray[0].code xor 0x6c).toChar()
			}
			return charArray
		}

		private fun xor_decode_to_string(xorKey: Int, text: CharArray): String {
			for (i in text.indices) {
				// The mask index wraps every seven chars, so index 7 reuses the index-0 mask. Each
				// char is XORed with key xor mask.
				var shiftAmount = i % 7
				var shiftMask = when (shiftAmount) {
					0 -> 0x49
					1 -> 0x13
					2 -> 0x59
					3 -> 0x56
					4 -> 0x6c
					5 -> 0x64
					6 -> 0x6c
					else -> 0
				}

				val xor_value = xorKey xor shiftMask
				val xored = (text[i].code xor xor_value).toChar()
				text[i] = xored
			}

			return String(text).intern()
		}
	}
}
