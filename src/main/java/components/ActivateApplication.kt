/*
 * Activates a local entry's application, passing the manager the feed item of the view item stored
 * under the first key of a lazily decoded key table. That table is built once from length-prefixed
 * chunks, each XOR-decoded and interned.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun activateApplication(manager: ApplicationManager, entry: ApplicationManagerModelLocalEntryModel) {
    // A key with no item gives null, so activation still goes ahead with no view feed item.
    val viewItem = entry.customItems[decodedKeys[0]]
    manager.activateApplication(entry.feedItem.applicationType, entry.channelId, viewItem?.feedItem)
}

/**
 * Computed on first access and reused afterwards; the array holds two keys.
 */
private val decodedKeys by lazy {
    val encoded = ""
    val keys = Array(2) { "" }
    var count = 0
    var chunkLength = 18
    var offset = -1
    // Each chunk is prefixed by its length, the first one is fixed
    while (encoded.isNotEmpty()) {
        // Steps past the length character; starting at -1 makes the first chunk begin at index 0.
        offset++
        keys[count++] = decodeString(92, prepareChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) {
            break
        }
        // The character after a chunk holds the next chunk's length as its code.
        chunkLength = encoded[offset].code
    }
    keys
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1d).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val key = when (index % 7) {
            0 -> 94
            1 -> 52
            2 -> 4
            3 -> 118
            4 -> 58
            5 -> 11
            else -> 29
        }
        // The key cycles every 7 positions; for example, index 8 uses the key for 8 % 7 = 1.
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
