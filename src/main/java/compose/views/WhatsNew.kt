/*
 * Renders two what's-new screens: one for the latest available update and one for a WhatsNew value
 * passed in. The update screen follows the update manager's status flow. It shows a footer only
 * while an update is available or running: a loader during the update, and otherwise a button that
 * launches updateManager.update(false) on GlobalScope. Its two label keys are decoded once, when
 * the file loads, by decodeSegments and decodeLabel.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localUpdateManager
import compose.components.Loader
import components.layout.View
import jewel.Button
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = localUpdateManager.current
    val statisticsManager = localStatisticsManager.current
    // Collecting the status flow as State recomposes this view on every status change.
    // updateInfoOf reads the current value each time it is needed.
    val updateInfoState = updateManager.status.collectAsState()
    
    View(
        footerVisible = updateInfoOf(updateInfoState).updateAvailable || updateInfoOf(updateInfoState).updateRunning,
        footerContent = {
            val i18n = localI18n.current
            if (updateInfoOf(updateInfoState).updateRunning) {
                // While updateRunning is true, the loader replaces the button entirely.
                Loader(i18n.tr(labels[0]))
            } else {
                Button(
                    text = i18n.tr(labels[1]),
                    onClick = {
                        GlobalScope.launch { updateManager.update(false) }
                    },
                    enabled = !updateInfoOf(updateInfoState).updateRunning,
                    focusable = true
                )
            }
        },
        content = {
            updateInfoOf(updateInfoState).whats_new?.let { compose.components.WhatsNew(it) }
        }
    )
}

@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) {
    View(
        content = {
            compose.components.WhatsNew(whatsNew)
        }
    )
}

private fun updateInfoOf(state: State<UpdateInfo>): UpdateInfo = state.value

// Texts are kept encoded and decoded once when this file is loaded
private val labels: Array<String> = mutableListOf<String>().also {
    decodeSegments("", 9, 71, it)
    decodeSegments("", 17, 70, it)
    // Pads the list to two entries, so labels[0] and labels[1] always exist whatever the segments
    // yielded.
    while (it.size < 2) it += ""
}.toTypedArray()

// Each segment after the first is prefixed by a char holding its length
private fun decodeSegments(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var index = 0
    var length = firstLength
    while (data.isNotEmpty()) {
        out.add(decodeLabel(key, data.substring(index, index + length)))
        index += length
        // The loop returns when a segment ends exactly at the end of the data. Otherwise the next
        // char is the following segment's length and index steps past it: with firstLength 9, the
        // segment is 0..8, char 9 holds n, and the next segment is 10 until 10+n.
        if (index >= data.length) return
        length = data[index].code
        index++
    }
}

private fun decodeLabel(key: Int, text: String): String {
    val chars = text.toCharArray()
    // A single-character segment is first XORed with 0x55, and then again with the positional mask
    // below.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 71
            1 -> 84
            2 -> 5
            3 -> 122
            4 -> 114
            5 -> 84
            else -> 85
        }
        // With key 70 at position 1, the character is XORed with 70 xor 84 = 18.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
