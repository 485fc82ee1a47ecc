/*
 * Shows a scrollable list of third-party libraries, each with its name, version and license, read
 * from a text resource on the classpath. The string table is built once by decodeStrings, which
 * passes each chunk through unmask and then decode. ThirdParty takes the resource path from that
 * table, parses the text once and keeps the result with remember. It then lays the entries out in
 * a LazyColumn inside a Box, with a TopBlinker before the list and a BottomBlinker after it.
 */
package views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.parseThirdPartyLibraries
import components.layout.ViewHeader
import compose.components.BottomBlinker
import compose.components.DEFAULT_BLINKER_HEIGHT
import compose.components.Link
import compose.components.TopBlinker
import jewel.Label
import jewel.PositionedLabels
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING

/**
 * This is initialised when the file's class loads, so decoding has finished before ThirdParty
 * reads any entry.
 */
private val strings: Array<String> = decodeStrings()

// Rebuilds the encoded string table: two length-prefixed blobs, each chunk XOR-decoded with its own key.
private fun decodeStrings(): Array<String> {
    // All twelve slots start non-null, so requireNoNulls at the end cannot throw for slots that no
    // chunk fills.
    val result = Array<String?>(12) { "" }
    var count = 0
    var data = ""
    var length = data.length
    // Each chunk's length is stored as the char just before it, and only the first chunk's length
    // is given here. Starting index at -1 lets the index++ at the top of the loop land on the
    // first chunk.
    var chunk = '\u001c'.code
    var index = -1
    var key = 72
    var secondPart = false
    while (data.isNotEmpty()) {
        index++
        result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
        index += chunk
        // While the blob still has data, the char at index is the length of the next chunk.
        if (index < length) {
            chunk = data[index].code
            continue
        }
        // When the first blob ends, this resets the length, index and key for the second blob; the
        // end of the second blob stops the loop.
        if (secondPart) break
        data = ""
        length = data.length
        chunk = '\u001a'.code
        index = -1
        key = 14
        secondPart = true
    }
    return result.requireNoNulls()
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a single-char chunk gets this extra XOR with 0x32; longer chunks are returned as they
    // are.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every 7 chars and is XORed with key. With key 72, position 0 uses 72
        // xor 95 = 23 and position 1 uses 72 xor 50 = 122.
        val mask = when (i % 7) {
            0 -> 95
            1 -> 50
            2 -> 7
            3 -> 75
            4 -> 125
            5 -> 54
            else -> 50
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance, so equal results share one String.
    return String(chars).intern()
}

@Composable
fun ThirdParty() {
    // A missing resource gives a null stream, and orEmpty turns that into empty text for the
    // parser.
    val thirdPartyLibraries = remember {
        parseThirdPartyLibraries(Thread.currentThread().contextClassLoader.getResourceAsStream(strings[10])?.use { it.readAllBytes() }?.toString(Charsets.UTF_8).orEmpty())
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewHeader()
        Box(
            contentAlignment = Alignment.TopStart,
            content = {
                TopBlinker(DEFAULT_BLINKER_HEIGHT)
                LazyColumn(
                    Modifier.padding(PaddingValues(horizontal = APP_HORIZONTAL_PADDING)),
                    content = {
                        itemsIndexed(thirdPartyLibraries) { index, library ->
                            Column(
                                Modifier.padding(
                                    top = if (index == 0) DEFAULT_BLINKER_HEIGHT else 1.unit,
                                    bottom = if (index == thirdPartyLibraries.size - 1) DEFAULT_BLINKER_HEIGHT else 1.unit
                                ),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The enclosing Column pads the first entry's top and the last
                                // entry's bottom by DEFAULT_BLINKER_HEIGHT; every other entry gets
                                // 1 unit on that side.
                                Row(
                                    Modifier.padding(vertical = 0.5.unit),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The name is a clickable link only when url is non-empty;
                                    // otherwise it is a plain label.
                                    if (library.url.isNotEmpty()) {
                                        Link(library.name, url = library.url)
                                    } else Label(library.name)
                                    PositionedLabels.right(library.version)
                                }

                                // The last entry gets a full unit below its license row, and every
                                // other entry gets half a unit.
                                Row(
                                    modifier = Modifier.padding(top = 0.5.unit, bottom = if (index == thirdPartyLibraries.size - 1) 1.unit else 0.5.unit),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The license uses the same choice between a link and a plain
                                    // label, based on its own url.
                                    if (library.license.url.isNotEmpty()) {
                                        Link(library.license.name, url = library.license.url)
                                    } else Label(library.license.name)
                                }
                            }
                        }
                    }
                )
                BottomBlinker(DEFAULT_BLINKER_HEIGHT)
            }
        )
    }
}
