package compose.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.POSITIONS
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import compose.components.defaultTabSwitchContentPadding
import org.xnap.commons.i18n.I18n
import unnamed.APP_HORIZONTAL_PADDING

@Suppress("ktlint:standard:property-naming")
@Composable
internal fun SettingsContent(
    i18n: I18n,
    forcedDelegate: MutableState<Boolean>,
    selectedTabDelegate: MutableState<POSITIONS>,
    updates: UpdateInfo,
    toolsExpanded: MutableState<Boolean>,
    toolsExpandCondition: Boolean,
    proxyExpanded: MutableState<Boolean>,
    proxyExpandCondition: Boolean,
    statisticsManager: StatisticsManager
) {
    // A forced selection always shows the left tab
    if (forcedDelegate.value) {
        selectedTabDelegate.value = POSITIONS.LEFT
    }
    val selectedTab = selectedTabDelegate.value
    TabSwitch(
        TabSwitchItem(
            text = i18n.tr(strings[0]),
            content = {
                SettingsUpdatesPanel(
                    updates = updates,
                    toolsExpanded = toolsExpanded,
                    toolsExpandCondition = toolsExpandCondition,
                    proxyExpanded = proxyExpanded,
                    proxyExpandCondition = proxyExpandCondition,
                    statisticsManager = statisticsManager
                )
            },
        ),
        TabSwitchItem(
            text = i18n.tr(strings[3]),
            contentPadding =
                    PaddingValues(
                        start = APP_HORIZONTAL_PADDING,
                        top = defaultTabSwitchContentPadding.calculateTopPadding(),
                        end = APP_HORIZONTAL_PADDING,
                        bottom = defaultTabSwitchContentPadding.calculateBottomPadding()
                    ),
            content = { SettingsAboutPanel(updates, i18n, statisticsManager) }
        ),
        SettingsTabSelector(statisticsManager, selectedTabDelegate, forcedDelegate),
        selectedTab = selectedTab
    )
}

private val strings: Array<String?> = decodeStrings()

// Decodes the encrypted string table: two blocks of length-prefixed segments, each with its own key
private fun decodeStrings(): Array<String?> {
    val result = arrayOfNulls<String>(4)
    var count = 0
    var data = ""
    var length = data.length
    var segmentLength = 8
    var index = -1
    var key = 16
    var secondBlock = false
    while (true) {
        index++
        result[count++] = decodeChars(key, prepareChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < length) {
            segmentLength = data[index].code
            continue
        }
        if (secondBlock) {
            break
        }
        secondBlock = true
        data = ""
        length = data.length
        segmentLength = 16
        index = -1
        key = 110
    }
    return result
}

private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4a).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 27
            1 -> 38
            2 -> 77
            3 -> 55
            4 -> 85
            5 -> 90
            else -> 74
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
