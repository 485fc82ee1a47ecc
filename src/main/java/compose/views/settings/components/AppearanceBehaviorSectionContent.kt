/*
 * Shows a toggle group for the UI theme and saves the chosen theme through the settings manager on
 * a coroutine that is not tied to the composition. Linux gets only Light and Dark, while other
 * systems also get Auto. The button texts come from a companion label table that is built once,
 * when the companion is first used. The table is built by splitting packed text into chunks and
 * transforming each chunk with a table key and a mask that repeats every seven positions.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.Theme
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

class AppearanceBehaviorSectionContent(private val i18n: I18n, private val settings: SelfSettings, private val settingsManager: SettingsManager) {
    @Composable
    operator fun invoke() {
        // The current selection is read from settings.ui.theme, and a change launches the update
        // in GlobalScope, so the save can outlive this composable.
        ToggleButtonGroup<Theme>(
            settings.ui.theme,
            if (OS.isLinux()) listOf(
                ToggleButtonItem<Theme>(Theme.Light, i18n.tr(labels.get(5))),
                ToggleButtonItem<Theme>(Theme.Dark, i18n.tr(labels.get(0)))
            )
            else listOf(
                ToggleButtonItem<Theme>(Theme.Light, i18n.tr(labels.get(2))),
                ToggleButtonItem<Theme>(Theme.Auto, i18n.tr(labels.get(6))),
                ToggleButtonItem<Theme>(Theme.Dark, i18n.tr(labels.get(7))),
            ),
        ) { theme -> GlobalScope.launch { updateThemeSetting(settingsManager, theme) } }
    }

    companion object {
        // Labels are unpacked from two length-prefixed string tables, each with its own key.
        private val labels: Array<String> = run {
            val strings = Array<String?>(8) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 4
            var pos = -1
            var key = 85
            var lastTable = false
            // Each pass first moves pos past the length character, reads chunkLength characters,
            // and then lands pos on the next length character.
            while (data.isNotEmpty()) {
                pos++
                strings[count++] = decryptString(key, toXoredChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // If characters remain, the character at pos gives the length of the next chunk;
                // otherwise the loop switches to the second table with key 62, and lastTable ends
                // the loop after that table.
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastTable) break
                data = ""
                length = "".length
                chunkLength = 4
                pos = -1
                key = 62
                lastTable = true
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        /**
         * Only one-character chunks get an extra xor with 0x7a; longer chunks pass through
         * unchanged.
         */
        private fun toXoredChars(text: String): CharArray {
            val ca = text.toCharArray()
            if (ca.size < 2) {
                ca[0] = (ca[0].code xor 0x7a).toChar()
            }
            return ca
        }

        private fun decryptString(key: Int, ca: CharArray): String {
            val cLen = ca.size
            var i = 0
            while (i < cLen) {
                val c = ca[i]
                // For example, with key 85 at i = 8, 8 % 7 = 1 gives k = 58, so the character is
                // xored with 85 xor 58 = 111.
                val k = when (i % 7) {
                    0 -> 103
                    1 -> 58
                    2 -> 59
                    3 -> 61
                    4 -> 117
                    5 -> 52
                    else -> 122
                }
                ca[i] = (c.code xor (key xor k)).toChar()
                ++i
            }
            // Interning makes equal labels share one instance.
            return String(ca).intern()
        }
    }
}
