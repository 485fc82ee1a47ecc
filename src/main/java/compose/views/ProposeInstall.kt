/*
 * Shows a confirmation screen for installing one remote feed item, with its icon, a prompt text, a
 * line formatted with the item's name and version, and its download size as a human-readable
 * figure. The default button starts installFeedjet on GlobalScope and navigates to the main screen
 * straight away, without waiting for the install. The second button only goes back. The text keys
 * passed to i18n come from a file-level table that is built once when the file loads: two blobs
 * are cut into length-prefixed chunks, and each chunk goes through toChars and then decode.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.localFeedjetManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.i18n.tra
import components.layout.defaultViewContentPaddings
import compose.components.decorations.SecondaryText
import jewel.Button
import jewel.ImageFromDataUrl
import jewel.Label
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.localNavigator

// Encoded string table, decoded from two length-prefixed blobs.
private val strings: Array<String> = run {
    // Sixteen slots start as empty strings, and index fills them in the order chunks are read. A
    // slot that decoding never reaches keeps its empty string.
    val result = Array<String?>(16) { "" }
    var index = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 7
    // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk.
    // Later the same increment steps over the length character, so with chunkLength 7 the chunk is
    // 0..6, its length char is at 7 and the next chunk starts at 8.
    var position = -1
    var key = 30
    var secondBlob = false
    while (blob.isNotEmpty()) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        result[index++] = decode(key, toChars(chunk))
        position += chunkLength
        if (position < length) {
            // The character after a chunk holds the next chunk's length.
            chunkLength = blob[position].code
            continue
        }
        // Once the second blob has ended the loop stops. Otherwise it switches to the second blob,
        // whose first chunk is 33 characters long ('!'.code) and whose key is 102.
        if (secondBlob) break
        blob = ""
        length = blob.length
        chunkLength = '!'.code
        position = -1
        key = 102
        secondBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

@Composable
fun ProposeInstall(item: RemoteFeedItem) {
    val navigator = localNavigator.current
    val feedjetManager = localFeedjetManager.current
    val i18n = localI18n.current
    Column(
        modifier = Modifier.fillMaxSize().padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ImageFromDataUrl(
            item.iconUrl, "",
            modifier = Modifier.size(16.unit),
        )
        Label(i18n.tr(strings[2]))
        Label(
            i18n.tra(
                strings[13],
                strings[11] to item.name,
                strings[8] to item.version,
            ),
        )
        SecondaryText(humanFileSize(item.downloadSize))
        Button(
            i18n.tr(strings[0]),
            onClick = {
                GlobalScope.launch {
                    // The install runs on GlobalScope, so it continues after this screen leaves
                    // composition.
                    feedjetManager.installFeedjet(item)
                }
                navigator.navigate(Screen.Main)
            },
            isDefault = true,
        )
        Button(
            i18n.tr(strings[9]),
            onClick = {
                navigator.back()
            },
        )
    }
}

private fun toChars(str: String): CharArray {
    val chars = str.toCharArray()
    // A single-character chunk gets an extra mask.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0b01001110).toChar()
    return chars
}

/**
 * Each character is XORed with key XOR a mask picked by its position modulo 7. With key 30,
 * position 1 uses 30 xor 123 = 101.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val charVal = chars[i].code
        val xorVal = when (i % 7) {
            1 -> 0b01111011
            2 -> 0b01101000
            3 -> 0b00011000
            4 -> 0b00011001
            5 -> 0b00011111
            6 -> 0b01001110
            else -> 0b01000010
        }
        chars[i] = (charVal xor (key xor xorVal)).toChar()
    }
    // intern makes equal decoded strings share one instance.
    val result = String(chars).intern()
    return result
}
