/*
 * Yields a settings-screen title by finding the local model entry whose feed application type and
 * channel match the screen's id and channel, preferring its custom name. Each invoke reads the
 * state afresh. The error message is built once at load from a masked char array.
 */
package navigation

import androidx.compose.runtime.State
import com.jetbrains.toolbox.ModelJson
import java.util.NoSuchElementException

private val noSuchElementMessage: String = decodeMessage(86, maskMessage(""))

class InstalledToolSettingsTitleName(private val modelState: State<ModelJson>, private val settings: Screen.InstalledToolSettings) : () -> String
{
    // The first matching entry wins; no match throws NoSuchElementException.
    override fun invoke(): String =
        modelState.value.local.find { it.feedItem.applicationType == settings.idAndChannel.applicationId && it.channelId == settings.idAndChannel.channelId }?.let { model ->
            val customName = model.settings?.customName
            // A null or empty custom name falls back to the feed item's name and version.
            if (customName.isNullOrEmpty()) {
                model.feedItem.nameAndVersion
            }
            else {
                customName
            }
        } ?: throw NoSuchElementException(noSuchElementMessage)
}

private fun maskMessage(text: String): CharArray {
    val chars = text.toCharArray()
    // Only a one-character input is altered; other lengths are returned unchanged.
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor 0x29).toChar()
    }
    return chars
}

private fun decodeMessage(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt repeats every seven indices.
        val salt = when (i % 7) {
            0 -> 48
            1 -> 24
            2 -> 17
            3 -> 38
            4 -> 84
            5 -> 88
            else -> 41
        }
        // Each char is XORed with key XOR salt, so applying the same pass twice restores it.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
