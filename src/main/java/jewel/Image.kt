/*
 * Renders an image from a data: URL in Compose. The URL is matched against a pattern and its
 * payload turned into bytes. Those bytes are loaded as an SVG painter when the media type equals a
 * table entry, and otherwise as a raster bitmap via Skija. A failure at each stage falls through
 * to the next, ending in an empty Spacer that still carries the modifier. The pattern, the media
 * type and the log prefixes come from a string table XOR-decoded at load.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgResource
import java.io.ByteArrayInputStream
import java.util.regex.Pattern
import org.tinylog.kotlin.Logger

// Decoded once from two encoded blocks, each a run of length-prefixed chunks
private val strings: Array<String> = run {
    // Thirteen slots, preset non-null and filled in order through count.
    val result = Array<String?>(13) { "" }
    var count = 0
    var encoded = ""
    var length = encoded.length
    // Only the first chunk's length is fixed here; each later length is read from the character
    // right after the previous chunk.
    var chunkLength = 39
    var index = -1
    var key = 31
    var secondBlock = false
    while (encoded.isNotEmpty()) {
        // The increment skips the length character, so a chunk starts just past it.
        index++
        val chunk = encoded.substring(index, index + chunkLength)
        result[count++] = decode(key, toChars(chunk))
        index += chunkLength
        if (index < length) {
            chunkLength = encoded[index].code
            continue
        }
        if (secondBlock) break
        // The first block is exhausted, so the second loads with its own first length and key.
        encoded = ""
        length = encoded.length
        chunkLength = 30
        index = -1
        key = 92
        secondBlock = true
    }
    // Every slot was initialised non-null, so the cast only drops nullability.
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * Decodes and displays images from data: URLs.
 */
@Composable
fun ImageFromDataUrl(dataUrl: String?, contentDescription: String, modifier: Modifier = Modifier) {
    val parsedUrl = dataUrl?.let { parseDataUrl(it) }
    // An IllegalArgumentException from rawData counts as having no data.
    val bytes = try { parsedUrl?.rawData() } catch (_: IllegalArgumentException) { null }
    if (parsedUrl != null && bytes != null) {
        if (parsedUrl.mediaType == strings[4]) {
            val toDP = LocalDensity.current
            // The cache is keyed on density too, because the SVG is sized with it.
            val painter = remember(dataUrl.hashCode(), toDP) {
                try {
                    ByteArrayInputStream(bytes).use { loadSvgResource(it, toDP) }
                }
                catch (e: Throwable) {
                    // Returning null here lets the raster path below try the same bytes.
                    Logger.warn(strings[1] + e.message)
                    null
                }
            }
            if (painter != null) {
                Image(painter, contentDescription, modifier)
                return
            }
        }
        val image = remember(dataUrl.hashCode()) {
            try {
                org.jetbrains.skija.Image.makeFromEncoded(bytes).asImageBitmap()
            }
            catch (e: Throwable) {
                Logger.warn(strings[11] + e.message)
                null

            }
        }
        if (image != null) {
            Image(image, contentDescription, modifier)
            return
        }
    }
    // Nothing - return empty space
    Spacer(modifier)
}

/**
 * Regex for data: URI.
 */
private val dataUrlRegex = Pattern.compile(strings[2])

private fun parseDataUrl(dataUrl: String): DataURL? {
    // matches() requires the whole string to fit the pattern, otherwise the result is null.
    val m = dataUrlRegex.matcher(dataUrl).takeIf { it.matches() }
    return m?.let { DataURL(it.group(1), it.group(2).isNotEmpty(), it.group(3)) }
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // One-character chunks get an extra XOR with 0x74 before decode.
        chars[0] = (chars[0].code xor 0x74).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles every 7 positions and is XORed with the key, so the same character
        // decodes differently by position.
        val mask = when (i % 7) {
            0 -> 36
            1 -> 82
            2 -> 13
            3 -> 89
            4 -> 63
            5 -> 103
            else -> 116
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
