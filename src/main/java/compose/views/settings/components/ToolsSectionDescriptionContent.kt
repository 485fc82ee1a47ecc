/*
 * Builds the description block of the tools settings section: a summary line chosen by
 * channelHistory, then size lines for old builds and the download cache that appear only when
 * their byte counts are positive. Sizes come from the diskUsage flow of LocalDiskUsage, collected
 * as Compose state, so the block recomposes whenever usage changes. Each size line is followed by
 * its own action row, ToolsSectionOldBuildsContent for old builds and DiskSizeEntryContent for the
 * cache. Text comes from an index-addressed string table decoded once per class, as in
 * DiskSizeEntryContent.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.i18n.tra

import compose.components.form.DescriptionEntry

import org.xnap.commons.i18n.I18n

class ToolsSectionDescriptionContent(
    private val settings: SelfSettings,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager
) : @Composable
(ColumnScope) -> Unit {

    companion object {
        private val XOR_TABLE = intArrayOf(34, 9, 89, 108, 44, 27, 102)
        private val strings: Array<String> = unpackStrings()

        // Two packed segments, each a run of length-prefixed chunks decoded with its own key.
        private fun unpackStrings(): Array<String> {
            // Twelve slots, filled in chunk order across both segments; unfilled slots keep "".
            val result = Array<String?>(12) { "" }
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 23, 28), Triple("", 22, 96))) {
                var chunkLength = firstLength
                var pos = 0
                while (data.isNotEmpty()) {
                    result[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    if (pos >= data.length) break
                    chunkLength = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor XOR_TABLE[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    @Composable
    override fun invoke(scope: ColumnScope) {
        // A channelHistory of 0 or 1 selects the first summary, 2 or more the second; each passes
        // one name-value pair to tra.
        val summary: String = if (settings.channelHistory <= 1) {
            i18n.tra(strings[1], strings[4] to strings[8])
        } else {
            i18n.tra(strings[11], strings[2] to strings[6])
        }
        DescriptionEntry(summary)
        val diskUsage = LocalDiskUsage.current
        // collectAsState subscribes to the flow, and reading usage.value below ties this
        // composable to its updates.
        val usage = diskUsage.diskUsage.collectAsState()
        // At zero bytes both the size line and the old-builds action are omitted.
        if (usage.value.oldBuildsBytes > 0) {
            // humanFileSize formats the byte count for display before it is inserted into the
            // translated text.
            DescriptionEntry(i18n.tr(strings[10], humanFileSize(usage.value.oldBuildsBytes, 1)))
            // The content lambda is invoked with DescriptionEntry's receiver passed in as its
            // scope.
            DescriptionEntry { ToolsSectionOldBuildsContent(i18n, applicationManager)(this) }
        }
        if (usage.value.downloadCacheBytes > 0) {
            DescriptionEntry(i18n.tr(strings[7], humanFileSize(usage.value.downloadCacheBytes, 1)))
            // Receives the same disk usage object read above, so the clear action works on the
            // data shown here.
            DescriptionEntry { DiskSizeEntryContent(i18n, diskUsage)(this) }
        }
    }
}
