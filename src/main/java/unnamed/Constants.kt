/*
 * Holds the window size and padding constants, the app's fixed links, paired colors and an
 * issue-report link built for the current OS. The link strings come from a table unpacked when the
 * file loads. RemoveOsesArg supplies the prefix placed before each OS name.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.OS
import jewel.unit

const val APP_WINDOW_WIDTH = 440
const val APP_WINDOW_HEIGHT = 700
const val APP_WINDOW_HEIGHT_SCREEN_RATIO = 0.8
const val APP_WINDOW_OFFSET = 5

// Decodes the XOR-encrypted constant strings; must be initialized before the properties that read it
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
	val xorString = Array<String?>(10) { "" }
	var argNo = 0
	var encrypted = ""
	var length = encrypted.length
	var chunkLength = 29
	var index = -1
	var key = 47
	var secondPass = false
	// `index` starts at -1 and is raised before each read, so the first chunk starts at 0 and each
	// later step skips the length char.
	while (encrypted.isNotEmpty()) {
		index++
		xorString[argNo++] = decodeString(key, prepareChars(encrypted.substring(index, index + chunkLength)))
		index += chunkLength
		if (index < length) {
			// Each following chunk is prefixed with its length
			chunkLength = encrypted[index].code
			continue
		}
		// When the first block runs out, the loop reloads with the second block, its own key and
		// its own first length; running out of the second block ends the loop.
		if (secondPass)
			break
		// The remaining strings are stored in a second block with another key
		encrypted = ""
		length = encrypted.length
		chunkLength = 5
		index = -1
		key = 120
		secondPass = true
	}
	return@run xorString as Array<String>
}

@JvmField
val HOMEPAGE_URL = decodedStrings[1]

@JvmField
val SHORTCUTS_URL = decodedStrings[5]

@JvmField
val BLOG_URL = decodedStrings[9]

@JvmField
val FAQ_URL = decodedStrings[0]

/**
 * Built once when the file is initialized, so it holds OS.kernelName as it was at that moment.
 */
val REPORT_ISSUE_URL = generateReportIssueUrl()

private fun generateReportIssueUrl(): String {
    val supportedOSes = listOf(decodedStrings[3], decodedStrings[8], decodedStrings[4])

    val currentOS = OS.kernelName

    // Drops the current kernel from the three names and prefixes each remaining name; if the
    // kernel matches none of them, all three stay.
    val otherOSes = supportedOSes
        .filter { it != currentOS }
        .joinToString(decodedStrings[7]) {
            RemoveOsesArg.decodedStrings[0] + it
        }

    val token = decodedStrings[2]

    return "$token$otherOSes${decodedStrings[6]}$currentOS"
}

/**
 * App horizontal padding
 */
val APP_HORIZONTAL_PADDING = 3.unit

/**
 * App vertical padding
 */
val APP_VERTICAL_PADDING = 2.unit

val HEADER_BACKGROUND = Color(0xFF121314)
val SNACKBAR_BACKGROUND = FeatureColor(HEADER_BACKGROUND, Color(0xFFF1F1F1))
val HOVER_BACKGROUND = FeatureColor(Color(0xFFEBF6FF), Color(0xFF0B1A26))

val SNACKBAR_TEXT_COLOR = FeatureColor(Color.White, Color.Black)

val SECONDARY_TEXT_COLOR = FeatureColor(Color(0xFF737577), Color(0xFF80929D))
val WARNING_TEXT_COLOR = FeatureColor(Color(0xFFCC8B00), Color(0xFFEDA200))

val LINK_HOVER_COLOR = FeatureColor(Color(0xFF1264CC), Color(0xFF7CBAF7))

/**
 * A chunk shorter than two chars has its first char XORed with 0x49 before decodeString runs.
 */
private fun prepareChars(value: String): CharArray {
	val chars = value.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor 0x49).toChar()
	}
	return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
	for (i in chars.indices) {
		// The mask repeats every seven positions and is XORed with the key, so position 8 uses 8 %
		// 7 = 1, which is mask 113.
		val mask = when (i % 7) {
			0 -> 121
			1 -> 113
			2 -> 109
			3 -> 118
			4 -> 68
			5 -> 87
			else -> 73
		}
		chars[i] = (chars[i].code xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}

@Suppress("PrivatePropertyName")
private object RemoveOsesArg {
	// Decodes the XOR-encrypted strings used when building the OS arguments
	@Suppress("UNCHECKED_CAST")
	val decodedStrings: Array<String> = run {
		val xorString = Array<String?>(2) { "" }
		var argNo = 0
		val encrypted = ""
		val length = encrypted.length
		var chunkLength = 14
		var index = -1
		while (encrypted.isNotEmpty()) {
			index++
			xorString[argNo++] = decodeString(19, prepareChars(encrypted.substring(index, index + chunkLength)))
			index += chunkLength
			if (index >= length)
				break
			// Each following chunk is prefixed with its length
			chunkLength = encrypted[index].code
		}
		return@run xorString as Array<String>
	}

	private fun prepareChars(value: String): CharArray {
		val chars = value.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x1d).toChar()
		}
		return chars
	}

	private fun decodeString(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 9
				1 -> 51
				2 -> 81
				3 -> 47
				4 -> 42
				5 -> 45
				else -> 29
			}
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
