package views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import compose.navigation.CheckForUpdates
import compose.navigation.NavigateToSettings
import compose.navigation.QuitApp
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.Settings
import kotlinx.coroutines.launch
import navigation.LocalNavigator
import kotlin.system.exitProcess

private lateinit var strings: Array<String>

@Composable
fun MainMenu() {
    val localScope = rememberCoroutineScope()
    val navigator = LocalNavigator.current
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalOsIntegration.current
    val i18n = LocalI18n.current
    val buttonSize = 3.unit

    val menuItems = listOf(
        DropdownItem(strings[26]) {
            MenuItemWithHotkey(i18n.tr(MainMenuItems1.strings[2]), NavigateToSettings)
        },
        DropdownItem(strings[5]) {
            MenuItemWithHotkey(i18n.tr(MainMenuItems2.strings[1]), CheckForUpdates)
        },
        DropdownItem.delimiter,
        DropdownItem(strings[12]) {
            Text(i18n.tr(MainMenuItems3.strings[2]))
            Spacer(Modifier.width(0.25.unit))
            Icon(JewelIcon.ExternalLink, MainMenuItems3.strings[1], Modifier.size(2.unit))
        },
        DropdownItem(strings[17]) {
            MenuItemWithHotkey(i18n.tr(MainMenuItems4.strings[2]), QuitApp)
        },
    )

    Dropdown(
        menuItems,
        onItemClick = { action: String ->
            when (action) {
                MainMenuSelect.strings[0] -> {
                    localScope.launch {
                        navigator.navigateToSettings(statisticsManager)
                    }
                }
                MainMenuSelect.strings[5] -> {
                    localScope.launch {
                        applicationManager.checkForUpdates()
                    }
                }
                MainMenuSelect.strings[2] -> {
                    statisticsManager.event(
                        Counters.UI.ToolsOpenWebsite,
                        EventAction.Open.plus(EventGenerator.Mouse).plus(EventData.Tool(MainMenuSelect.strings[3])).plus(EventData.Link(MainMenuSelect.strings[4])),
                    )
                    localScope.launch {
                        uriHandler.openWebsite()
                    }
                }
                MainMenuSelect.strings[6] -> {
                    localScope.launch {
                        exitProcess(0)
                    }
                }
            }
        },
        indication = rememberRipple(bounded = false, radius = buttonSize / 2),
        icon = {
            jewel.Icon(
                JewelIcon.Settings,
                i18n.tra(MainMenuContent.strings[1], MainMenuContent.strings[0] to MainMenuContent.strings[2]),
                2.25.unit,
                3.unit,
            )
        },
    )
}

// String table of the settings item, decoded when first used.
private object MainMenuItems1 {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        var chunk = '\u000f'.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decode(25, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 89
                1 -> 47
                2 -> 16
                3 -> 3
                4 -> 77
                5 -> 85
                else -> 92
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

// String table of the check-for-updates item, decoded when first used.
private object MainMenuItems2 {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        var chunk = '\u001c'.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decode(50, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x35).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 62
                1 -> 89
                2 -> 106
                3 -> 63
                4 -> 22
                5 -> 98
                else -> 53
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

// String table of the external link item, decoded from two segments when first used.
private object MainMenuItems3 {
    val strings: Array<String>

    init {
        val table = Array(4) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunk = '\u000f'.code
        var pos = -1
        var key = 20
        var secondSegment = false
        while (true) {
            pos++
            table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (secondSegment) {
                break
            }
            data = ""
            length = "".length
            chunk = '\u0004'.code
            pos = -1
            key = 55
            secondSegment = true
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 34
                1 -> 22
                2 -> 117
                3 -> 103
                4 -> 21
                5 -> 6
                else -> 21
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

// String table of the quit item, decoded when first used.
private object MainMenuItems4 {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        var chunk = '\u000f'.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decode(117, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 108
                1 -> 23
                2 -> 104
                3 -> 117
                4 -> 97
                5 -> 39
                else -> 36
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

// String table of the menu selection handler, decoded from two segments when first used.
private object MainMenuSelect {
    val strings: Array<String>

    init {
        val table = Array(7) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunk = '\b'.code
        var pos = -1
        var key = 15
        var secondSegment = false
        while (true) {
            pos++
            table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (secondSegment) {
                break
            }
            data = ""
            length = "".length
            chunk = '\u0007'.code
            pos = -1
            key = 85
            secondSegment = true
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x29).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 48
                1 -> 35
                2 -> 27
                3 -> 92
                4 -> 76
                5 -> 91
                else -> 41
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

// String table of the menu button icon, decoded when first used.
private object MainMenuContent {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        var chunk = '\u0007'.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decode(28, toChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos >= length) {
                break
            }
            chunk = data[pos].code
        }
        strings = table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x5d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 49
                1 -> 125
                2 -> 36
                3 -> 4
                4 -> 78
                5 -> 13
                else -> 93
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
