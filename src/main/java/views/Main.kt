/*
 * Builds the main window: a header with the logo, update status, account warning, What's New
 * button and main menu. Below it sits a tab switch between the tools and projects lists, with one
 * search field shared by both. State comes in from composition locals and the model. User actions
 * go out through the navigator, the statistics manager and coroutines launched from the UI. Fixed
 * texts come from many small string tables, each unpacked by the same length-prefixed chunk scheme
 * with its own key and masks.
 */
package views

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.svgResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localProjectsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localStorageManager
import com.jetbrains.toolbox.demo.localUpdateManager
import com.jetbrains.toolbox.i18n.tra
import components.ProjectsList
import components.ToolsList
import components.layout.ViewTopSpacer
import compose.appSettings
import compose.components.POSITIONS
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import compose.components.decorations.FadeInOut
import compose.components.decorations.focusableOnClick
import compose.jewel.shortcut
import compose.jewel.tooltip
import compose.navigation.changeTabToProjects
import compose.navigation.changeTabToTools
import jewel.IconButton
import jewel.icons.Icon
import jewel.icons.icon.Gift
import jewel.unit
import navigation.Screen
import navigation.localNavigator
import navigation.title
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.HEADER_BACKGROUND
import unnamed.DisposableShortcutSubscription
import androidx.compose.material.Icon
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.navigation.CheckForUpdates
import compose.navigation.NavigateToSettings
import compose.navigation.QuitApp
import jewel.Dropdown
import jewel.DropdownItem
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.Settings
import kotlinx.coroutines.launch
import kotlin.system.exitProcess
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import compose.components.decorations.SecondaryText
import compose.jewel.Cursor
import compose.jewel.cursor
import compose.navigation.Hotkey
import compose.navigation.search as SearchHotkey
import java.awt.event.KeyEvent
import jewel.icons.icon.Clear
import jewel.icons.icon.Search
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import compose.components.Link
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import unnamed.jba

/**
 * Private to this file and written only through updateState; the strings initializer sets it to 0.
 */
private var state: Int = 0

private fun updateState(value: Int) { state = value }

// Table of decoded strings, built chunk by chunk when the class loads.
private val strings: Array<String> = run {
    // Has 35 slots, and idx counts the slots filled across both tables, so together the two tables
    // must not go over 35 chunks.
    val lookup = Array(35) { "" }
    var idx = 0
    var string = ""
    var length = "".length
    updateState(0)
    var chunkLength = '2'.code
    var position = -1
    // Each pass of the outer loop handles the first table with key 31. It skips the length char,
    // reads one chunk, then either continues or falls through to the second table.
    outer@ while (string.isNotEmpty()) {
        var key = 31
        position++
        var index = string.substring(position, position + chunkLength)
        var flag = -1
        // Once flag is 0, the inner loop stays on the second table with key 80, reading chunk
        // after chunk until the data runs out and break@outer ends both loops.
        while (true) {
            val d = decode(key, unpackChars(index))
            if (flag == 0) {
                lookup[idx++] = d
                position += chunkLength
                if (position < length) {
                    chunkLength = string[position].code
                } else {
                    break@outer
                }
            } else {
                lookup[idx++] = d
                position += chunkLength
                if (position < length) {
                    chunkLength = string[position].code
                    continue@outer
                }
                // First table done; switch to the second one.
                string = ""
                length = "".length
                chunkLength = 6
                position = -1
            }
            // Reached both on the switch to the second table and after each second-table chunk;
            // position++ moves from -1 to 0 at the switch and otherwise skips the length char.
            key = 80
            position++
            index = string.substring(position, position + chunkLength)
            flag = 0
        }
    }
    lookup
}

/**
 * Composes the main window for the current model; selfUpdates decides which status item the header
 * shows.
 */
@Composable
fun Main(model: ModelJson, selfUpdates: UpdateInfo) {
    val projectsManager = localProjectsManager.current
    val updateManager = localUpdateManager.current
    val navigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    val localSettings = appSettings.current
    val i18n = localI18n.current
    // True between the application manager's checking and checked callbacks; remember, keyed on
    // this state, keeps the same handler objects across recompositions.
    val checkForUpdatesState = remember { mutableStateOf(false) }
    localApplicationManager.current.onCheckingForUpdates(remember<suspend (Unit) -> Unit>(checkForUpdatesState) {
        { checkForUpdatesState.value = true }
    })
    localApplicationManager.current.onCheckedForUpdates(remember<suspend (Unit) -> Unit>(checkForUpdatesState) {
        { checkForUpdatesState.value = false }
    })

    Column(
        modifier = Modifier.focusableOnClick(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top spacing depends on the window mode from the app settings.
        ViewTopSpacer(localSettings.ui.windowMode)
        TopAppBar(
            modifier = Modifier.height(6.unit),
            backgroundColor = HEADER_BACKGROUND,
            contentColor = Color.White,
            elevation = 0.unit,
            contentPadding = PaddingValues(bottom = APP_VERTICAL_PADDING)
        ) {
            Row(
                modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The logo is 110 dp wide, and its height is left to the image.
                Image(
                    painter = svgResource(TopBarStrings[4]),
                    contentDescription = TopBarStrings[14],
                    modifier = Modifier.size(110.dp, Dp.Unspecified)
                )
            }
            Row(
                modifier = Modifier.fillMaxHeight().padding(end = APP_HORIZONTAL_PADDING).weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // The three status items exclude each other: a running check comes first, then a
                // running self update, then an available update, so at most one of them is asked
                // to show.
                Box(contentAlignment = Alignment.CenterEnd) {
                    FadeInOut(checkForUpdatesState.value) {
                        CheckForUpdatesLoader(i18n)(this)
                    }
                    FadeInOut(!checkForUpdatesState.value && selfUpdates.updateRunning) {
                        SelfUpdateLoader(i18n)(this)
                    }
                    FadeInOut(
                        !checkForUpdatesState.value && !selfUpdates.updateRunning && selfUpdates.updateAvailable
                    ) {
                        SelfUpdateLink(updateManager, i18n, selfUpdates)(this)
                    }
                }
                // If any account is inactive, the header adds the warning dropdown.
                val accounts = LocalAccountManager.current.accounts.collectAsState().value
                if (accounts.any { !it.active }) {
                    Spacer(Modifier.width(1.unit))
                    AuthenticationWarning()
                }
                val storageManager = localStorageManager.current
                // Seeded from storage and kept across recreation, so a click hides the icon at
                // once without reading storage again.
                val lastShownVersion = rememberSaveable { mutableStateOf(storageManager.lastShownVersion) }
                val currentFeedItem = selfUpdates.currentFeedItem
                // Repeating the null check after the call lets the compiler treat currentFeedItem
                // as non-null inside the block.
                if (shouldShowWhatsNewIcon(selfUpdates, currentFeedItem, lastShownVersion.value)
                    && currentFeedItem != null
                ) {
                    Spacer(Modifier.width(1.unit))
                    // The tooltip is built with a named argument that carries the feed item's
                    // version.
                    val tooltipText = i18n.tra(TopBarStrings[8], TopBarStrings[9] to currentFeedItem.version)
                    IconButton(
                        Icon.Gift,
                        2.25.unit,
                        3.unit,
                        tooltipText,
                        {
                            // Writes the version to the remembered state, which recomposes at
                            // once, and to storage so later runs see it, then opens the What's New
                            // screen.
                            lastShownVersion.value = currentFeedItem.version
                            storageManager.lastShownVersion = currentFeedItem.version
                            navigator.navigate(Screen.WhatsNew(currentFeedItem))
                        },
                        Modifier.tooltip(tooltipText)
                    )
                }
                Spacer(Modifier.width(1.unit))
                MainMenu()
            }
        }
        TabRowDefaults.Divider()
        val projects by projectsManager.state.collectAsState()
        // Counts entries that have a default update in both the local and manual lists; for
        // example, 2 local and 1 manual give the badge "3", and 0 gives no badge.
        val updatesCount by derivedStateOf {
            model.local.count { it.defaultUpdate != null } +
                    model.manual.count { it.defaultUpdate != null }
        }
        // Keyed on Unit, so the two tab shortcuts are registered once and stay for as long as Main
        // is composed.
        DisposableShortcutSubscription(Unit) {
            addShortcut(changeTabToTools) { navigator.changeTab(Tab.Tools) }
            addShortcut(changeTabToProjects) { navigator.changeTab(Tab.Projects) }
        }
        // Each tab keeps its own filter text, so switching tabs brings back that tab's search.
        val toolFilter = rememberSaveable { mutableStateOf(TextFieldValue()) }
        val projectFilter = rememberSaveable { mutableStateOf(TextFieldValue()) }
        // Tools maps to the left position and every other tab to the right; onSwitch maps the
        // position back the same way and records the switch with its generator.
        val currentPosition = if (navigator.mainPageTab == Tab.Tools)
            POSITIONS.LEFT else POSITIONS.RIGHT
        TabSwitch(
            TabSwitchItem(
                title = Tab.Tools.title,
                modifier = Modifier.shortcut(
                    changeTabToTools,
                    i18n.tr(strings[2])
                ) {
                    navigator.changeTab(Tab.Tools)
                },
                badge = if (updatesCount > 0) updatesCount.toString() else null,
                false,
                contentPadding = PaddingValues(0.unit),
                content = { ToolsList(model, toolFilter.value.text) }),
            TabSwitchItem(
                title = Tab.Projects.title,
                modifier = Modifier.shortcut(
                    changeTabToProjects,
                    i18n.tr(strings[16])
                ) {
                    navigator.changeTab(Tab.Projects)
                },
                badge = null,
                false,
                contentPadding = PaddingValues(),
                content = { ProjectsList(projects, projectFilter.value.text) }),
            onSwitch = { position, generator ->
                navigator.changeTab(if (position == POSITIONS.LEFT) Tab.Tools else Tab.Projects)
                statisticsManager.event(Counters.UI.SelfTabs, EventAction.Switch + generator)
            },
            selectedTab = currentPosition,
            filter = {
                SearchInput(
                    if (navigator.mainPageTab == Tab.Tools) toolFilter.value else projectFilter.value,
                    i18n.tr(SearchStrings[1]),
                    FilterChangeHandler(navigator, toolFilter, projectFilter)
                )
            })
    }
}

/**
 * True only when the feed item has release notes, no update is waiting, and the stored version is
 * missing or older than the version in strings[7]. A null lastShownVersion always passes the
 * version check.
 */
private fun shouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem?,
    lastShownVersion: String?
) = currentFeedItem?.whatsNew != null &&
        (lastShownVersion?.let { Version(it) < Version(strings[7]) } ?: true) &&
        !selfUpdates.updateAvailable

// Strings of the top bar, packed as length-prefixed encoded segments.
private object TopBarStrings {
    /**
     * Shared by both TopBarStrings blocks; decodeChars reads it at position modulo 7.
     */
    private val mask = intArrayOf(38, 84, 126, 40, 122, 127, 44)
    private val values: Array<String> = ArrayList<String>(15).also {
        unpackStrings("", 24, 50, 0x2c, mask, it)
        unpackStrings("", 15, 116, 0x2c, mask, it)
        // Fills the list up to 15 entries, so every index from 0 to 14 works even when the blocks
        // hold fewer strings.
        while (it.size < 15) it += ""
    }.toTypedArray()

    operator fun get(index: Int): String = values[index]
}

// Strings of the search field, packed as length-prefixed encoded segments.
private object SearchStrings {
    private val values: Array<String> = ArrayList<String>(2).also {
        unpackStrings("", 11, 74, 0x60, intArrayOf(89, 118, 111, 59, 32, 97, 96), it)
        // Pads the list the same way, up to two entries.
        while (it.size < 2) it += ""
    }.toTypedArray()

    operator fun get(index: Int): String = values[index]
}

// Each segment after the first is preceded by a char holding its length.
private fun unpackStrings(
    packed: String,
    firstLength: Int,
    key: Int,
    single: Int,
    mask: IntArray,
    into: MutableList<String>
) {
    // `index` starts at -1 so the increment at the top lands on the chunk. For example, with
    // firstLength 24 the first chunk is chars 0 to 23, char 24 gives the next length n, and the
    // next chunk is chars 25 to 24 + n.
    var length = firstLength
    var index = -1
    while (packed.isNotEmpty()) {
        index++
        into += decodeChars(key, seedChars(packed.substring(index, index + length), single), mask)
        index += length
        if (index >= packed.length) break
        length = packed[index].code
    }
}

/**
 * `single` is the table's own XOR, applied only to a chunk shorter than two chars.
 */
private fun seedChars(s: String, single: Int): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor single).toChar()
    }
    return chars
}

/**
 * Position p uses mask[p % 7], so mask needs at least seven entries; for example, p = 9 uses
 * mask[2].
 */
private fun decodeChars(key: Int, chars: CharArray, mask: IntArray): String {
    for (p in chars.indices) {
        chars[p] = (chars[p].code xor (key xor mask[p % 7])).toChar()
    }
    return String(chars).intern()
}

@Composable
fun MainMenu() {
    // rememberCoroutineScope ties the launched actions to MainMenu's place in composition, so they
    // are cancelled if the menu leaves composition.
    val localScope = rememberCoroutineScope()
    val navigator = localNavigator.current
    val applicationManager = localApplicationManager.current
    val statisticsManager = localStatisticsManager.current
    val uriHandler = LocalOsIntegration.current
    val i18n = localI18n.current
    val buttonSize = 3.unit

    // The first argument of each DropdownItem is its action string, which is handed back to
    // onItemClick when that item is chosen.
    val menuItems = listOf(
        DropdownItem(strings[26]) {
            // Labels are translated during composition, and each hotkey's text comes from its
            // Hotkey object.
            MenuItemWithHotkey(i18n.tr(SettingsItemStrings.strings[2]), NavigateToSettings)
        },
        DropdownItem(strings[5]) {
            MenuItemWithHotkey(i18n.tr(CheckForUpdatesItemStrings.strings[1]), CheckForUpdates)
        },
        DropdownItem.delimiter,
        DropdownItem(strings[12]) {
            Text(i18n.tr(ExternalLinkItemStrings.strings[2]))
            Spacer(Modifier.width(0.25.unit))
            // Unlike the label, the icon's description is passed without translation.
            Icon(JewelIcon.ExternalLink, ExternalLinkItemStrings.strings[1], Modifier.size(2.unit))
        },
        DropdownItem(strings[17]) {
            MenuItemWithHotkey(i18n.tr(QuitItemStrings.strings[2]), QuitApp)
        },
    )

    Dropdown(
        menuItems,
        onItemClick = { action: String ->
            when (action) {
                MainMenuSelect.strings[0] -> {
                    // Each action is launched in localScope instead of running inline, so the
                    // click handler returns at once.
                    localScope.launch {
                        OpenSettingsAction(statisticsManager, navigator).run()
                    }
                }
                MainMenuSelect.strings[5] -> {
                    localScope.launch {
                        RefreshApplicationsAction(applicationManager).run()
                    }
                }
                MainMenuSelect.strings[2] -> {
                    // The website event is recorded before the link opens, with the tool and link
                    // data taken from MainMenuSelect.
                    statisticsManager.event(
                        Counters.UI.ToolsOpenWebsite,
                        EventAction.Open.plus(EventGenerator.Mouse).plus(EventData.Tool(MainMenuSelect.strings[3])).plus(EventData.Link(MainMenuSelect.strings[4])),
                    )
                    localScope.launch {
                        OpenUrlAction(uriHandler).run()
                    }
                }
                MainMenuSelect.strings[6] -> {
                    localScope.launch {
                        // Ends the JVM with status 0 from inside the coroutine, so nothing after
                        // this runs.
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
                buttonSize,
            )
        },
    )
}

// String table of the settings item, decoded when first used.
private object SettingsItemStrings {
    /**
     * Assigned in init, which runs when the object is first accessed.
     */
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        // The first chunk is 15 chars long, and every chunk is unmasked with key 25.
        var chunk = '\u000f'.code
        var pos = -1
        while (data.isNotEmpty()) {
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
private object CheckForUpdatesItemStrings {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        // The first chunk is 28 chars long, with key 50.
        var chunk = '\u001c'.code
        var pos = -1
        while (data.isNotEmpty()) {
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
private object ExternalLinkItemStrings {
    val strings: Array<String>

    init {
        // Four slots are filled from two segments: key 20 with a 15-char first chunk, then key 55
        // with a 4-char first chunk.
        val table = Array(4) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunk = '\u000f'.code
        var pos = -1
        var key = 20
        var secondSegment = false
        while (data.isNotEmpty()) {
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
private object QuitItemStrings {
    val strings: Array<String>

    init {
        val table = Array(3) { "" }
        var count = 0
        val data = ""
        val length = "".length
        // The first chunk is 15 chars long, with key 117.
        var chunk = '\u000f'.code
        var pos = -1
        while (data.isNotEmpty()) {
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
        // Seven slots are filled from two segments, key 15 then key 85; MainMenu matches its
        // actions and builds its event data from these entries.
        val table = Array(7) { "" }
        var count = 0
        var data = ""
        var length = "".length
        var chunk = '\b'.code
        var pos = -1
        var key = 15
        var secondSegment = false
        while (data.isNotEmpty()) {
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
        // The first chunk is 7 chars long, with key 28.
        var chunk = '\u0007'.code
        var pos = -1
        while (data.isNotEmpty()) {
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

/**
 * Applies the 0x37 XOR only to a chunk shorter than two chars; longer chunks are returned as they
 * are.
 */
private fun decodeClearButtonChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
}

/**
 * Seed and mask are XORed before use, with the mask repeating every seven chars; for example, char
 * 8 uses mask 99.
 */
private fun decodeClearButtonText(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask =
            when (i % 7) {
                0 -> 28
                1 -> 99
                2 -> 95
                3 -> 69
                4 -> 27
                5 -> 103
                else -> 55
            }
        val encoded = chars[i].code
        chars[i] = (encoded xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}

// String table of the clear button, unpacked on first use.
private val clearButtonStrings: Array<String> by lazy {
    // Built the first time SearchInput reads it; the first chunk is 37 chars long, with key 113.
    val packed = ""
    val strings = Array<String?>(3) { "" }
    var count = 0
    var chunkLength = '%'.code
    var start = -1
    while (packed.isNotEmpty()) {
        start++
        strings[count++] =
            decodeClearButtonText(113, decodeClearButtonChars(packed.substring(start, start + chunkLength)))
        start += chunkLength
        if (start >= packed.length) {
            break
        }
        chunkLength = packed[start].code
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
}

/**
 * Search field for the main page: a leading icon, a single-line text field with placeholder and
 * underline, and a clear button. The text is held by the caller, which receives every change
 * through onValueChange.
 */
@Composable
private fun SearchInput(
    value: TextFieldValue,
    placeholder: String,
    onValueChange: (TextFieldValue) -> Unit,
) {
    val i18n = localI18n.current
    val focusManager = LocalFocusManager.current
    val navigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    // rememberUpdatedState lets the remembered selectValue read the latest value even when it is
    // kept across recompositions.
    val currentValue = rememberUpdatedState(value)
    // Set on the first change from empty to non-empty text, so typing logs only one search event
    // while this field stays composed.
    val searchInitiated = remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }

    // Moves focus to the previous element, and if there is none, moves it out of the field.
    fun blur() {
        if (!focusManager.moveFocus(FocusDirection.Previous)) {
            focusManager.moveFocus(FocusDirection.Out)
        }
    }

    // Selects the whole text, so "idea" gets selection 0 to 4 and the next keystroke replaces the
    // old filter.
    val selectValue =
        remember(onValueChange, currentValue) {
            {
                onValueChange(
                    currentValue.value.copy(
                        selection = TextRange(0, currentValue.value.text.length),
                    ),
                )
            }
        }

    // The search hotkey logs a keyboard search for the current tab, focuses the field and selects
    // its text.
    DisposableShortcutSubscription(Unit, {
        addShortcut(SearchHotkey) {
            statisticsManager.event(
                if (navigator.mainPageTab == Tab.Tools) Counters.UI.Tools else Counters.UI.Projects,
                EventAction.Search + EventGenerator.Keyboard,
            )
            requester.requestFocus()
            selectValue()
        }
    })

    val window = LocalApplicationWindow.current
    // Registered on the window once and removed when SearchInput leaves composition.
    DisposableEffect(Unit) {
        window.defaultKeyAction.put(KeyEventType.Unknown) { event ->
            // Typing while the field is not focused moves the typed text into the search field
            if (!isFocused.value) {
                // The new value holds only the typed char with the caret after it, so "a" gives
                // selection 1 and any earlier filter is replaced.
                val typed = event.utf16CodePoint.toChar().toString()
                requester.requestFocus()
                onValueChange(TextFieldValue(typed, TextRange(typed.length)))
            }
            // Returns true whether or not the field had focus.
            true
        }

        onDispose { window.defaultKeyAction.remove(KeyEventType.Unknown) }
    }

    val colors = TextFieldDefaults.textFieldColors()
    // Takes the text and placeholder colors from the default Material text field colors for the
    // enabled state.
    val textColor by colors.textColor(true)
    val placeholderColor by colors.placeholderColor(true)
    // Used for the underline and for both icons.
    val indicatorColor = Color(0xFF_bd_c1_c4)

    Row(
        modifier = Modifier.width(128.dp).drawBehind {
            // Underline drawn slightly below the field
            val strokeWidth = 1.dp.value * density
            // At density 2 with a 20 px tall row, the stroke is 2 px and the line sits at y = 26,
            // below the text.
            val y = size.height + strokeWidth * 3
            drawLine(indicatorColor, Offset(0f, y), Offset(size.width, y), strokeWidth)
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Search icon
        Spacer(modifier = Modifier.width(0.25.unit))
        jewel.Icon(
            Icon.Search,
            strings[14],
            1.5.unit,
            tint = indicatorColor,
        )
        Spacer(modifier = Modifier.width(0.5.unit))

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Logs a search event on the first char typed into an empty field, and forwards only
            // values that differ, so an equal value never reaches the caller.
            BasicTextField(
                value = value,
                onValueChange = {
                    if (value.text.isEmpty() && it.text.isNotEmpty() && !searchInitiated.value) {
                        statisticsManager.event(
                            if (navigator.mainPageTab == Tab.Tools) Counters.UI.Tools else Counters.UI.Projects,
                            EventAction.Search + EventGenerator.Keyboard,
                        )
                        searchInitiated.value = true
                    }
                    if (value != it) {
                        onValueChange(it)
                    }
                },
                modifier = Modifier.cursor(Cursor.Text).onFocusChanged {
                    // Tracks focus so the window-wide key handler redirects typing only when the
                    // field is not focused.
                    isFocused.value = it.isFocused
                }.fillMaxWidth(fraction = 1f).focusRequester(requester)
                    .onPreviewKeyEvent {
                        when (it.key) {
                            Key.Escape -> {
                                // Acts only on the key press, clearing the text and leaving the
                                // field; the release is also consumed by returning true, so Escape
                                // never reaches other handlers.
                                if ((it.nativeKeyEvent as KeyEvent).id == KeyEvent.KEY_PRESSED) {
                                    blur()
                                    onValueChange(TextFieldValue(""))
                                }
                                true
                            }

                            else -> false
                        }
                    },
                textStyle = MaterialTheme.typography.body2.copy(color = textColor),
                singleLine = true,
                decorationBox = {
                    if (value.text.isEmpty()) {
                        // The placeholder is shown only while the text is empty and is drawn
                        // before the inner field, so the cursor sits on top of it.
                        Text(
                            placeholder,
                            color = placeholderColor,
                            softWrap = false,
                            style = MaterialTheme.typography.body2,
                        )
                    }
                    it()
                },
                cursorBrush = SolidColor(textColor),
            )
        }

        Spacer(modifier = Modifier.width(0.5.unit))

        // Trailing icon
        Box(
            modifier = Modifier.size(2.unit),
            contentAlignment = Alignment.Center,
        ) {
            // The clear button is visible only while there is text; clicking it sets the value to
            // empty through the caller.
            FadeInOut(visible = value.text.isNotEmpty()) {
                jewel.IconButton(
                    Icon.Clear,
                    size = 1.5.unit,
                    buttonSize = 2.unit,
                    contentDescription = clearButtonStrings[2],
                    onClick = {
                        onValueChange(TextFieldValue(""))
                    },
                    modifier = Modifier.tooltip {
                        Text(i18n.tr(clearButtonStrings[2]))
                    },
                    tint = indicatorColor,
                )
            }
        }
    }
}

/**
 * Row item with a label that takes the spare width and the hotkey text at the end, both aligned on
 * one baseline.
 */
@Composable
fun RowScope.MenuItemWithHotkey(
    text: String,
    hotkey: Hotkey,
) {
    Text(
        text = text,
        modifier = Modifier.alignByBaseline().weight(1f),
    )
    Spacer(modifier = Modifier.width(2.unit))
    SecondaryText(
        text = hotkey.toString(),
        modifier = Modifier.alignByBaseline(),
    )
}

/**
 * Dropdown with a warning icon whose single item asks for a new login; clicking the item or its
 * inline link closes the menu and starts the login.
 */
@Composable
private fun AuthenticationWarning() {
    // single() throws unless exactly one JetBrains provider exists.
    val jba = LocalAccountManager.current.jba
    // Launched in GlobalScope, so the login keeps running after the dropdown leaves composition.
    val logIn: () -> Job = {
        GlobalScope.launch {
            logInWith(jba)
        }
    }

    val expandedState = remember { mutableStateOf(false) }
    Dropdown(
        listOf(
            DropdownItem("") {
                Column {
                    Text(AuthenticationWarningStrings.decodedStrings[4])
                    Row(
                        modifier = Modifier.padding(top = 0.5.unit),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(AuthenticationWarningStrings.decodedStrings[11])
                        Link(AuthenticationWarningStrings.decodedStrings[8], onClick = {
                            expandedState.value = false; logIn()
                        }, inline = true)
                        Text(AuthenticationWarningStrings.decodedStrings[9])
                    }
                }
            }
        ),
        onItemClick = {
            expandedState.value = false; logIn()
        },
        expanded = expandedState,
        icon = AuthenticationWarningIcon.warningIcon
    )
}

// Texts of the warning, kept encoded and decoded once when first used.
private object AuthenticationWarningStrings {

    /**
     * Assigned in init when the object is first accessed.
     */
    val decodedStrings: Array<String>

    init {
        val strings = Array<String?>(14) { "" }
        var count = 0
        var data = ""
        var chunkLength = '@'.code
        // Here position starts at 0, and the length char is skipped right after it is read. The
        // first part uses key 76 with a 64-char first chunk, the second key 71 with a 56-char
        // first chunk.
        var position = 0
        var key = 76
        var secondPart = false
        while (data.isNotEmpty()) {
            strings[count++] = decode(key, data.substring(position, position + chunkLength))
            position += chunkLength
            if (position < data.length) {
                // Each chunk is preceded by a character holding its length.
                chunkLength = data[position].code
                position++
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            chunkLength = '8'.code
            position = 0
            key = 71
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        decodedStrings = strings as Array<String>
    }

    /**
     * Combines the single-char XOR with 0x7e and the seven-step mask pass in one function.
     */
    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 108
                1 -> 81
                2 -> 114
                3 -> 18
                4 -> 84
                5 -> 81
                else -> 126
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

/**
 * Suspends until LoginCoroutine, run for the given provider, returns.
 */
private suspend fun logInWith(jba: JetBrainsAccountProvider): Unit = LoginCoroutine(jba)()

/**
 * Each call of the returned lambda launches a new update coroutine in GlobalScope, so it is not
 * tied to any composition.
 */
fun updateClickHandler(updateManager: UpdateManager): () -> Unit = { GlobalScope.launch { UpdateCoroutine(updateManager)() } }

// XORs each char with the given key combined with a repeating 7-step key cycle.
private fun decode(i: Int, cs: CharArray): String {
    // Position 10 uses 10 % 7 = 3, which is mask 44, XORed with i before being applied.
    val length: Int = cs.size
    // Overwrites the caller's array in place.
    for (i2 in 0 until length) {
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
            0 -> 70
            1 -> 4
            2 -> 31
            3 -> 44
            4 -> 64
            5 -> 24
            else -> 57
        })).toChar()
    }
    // intern() makes equal results share one String instance.
    return String(cs).intern()
}

// A single-char string has its one char XOR-ed with 0x39.
private fun unpackChars(s: String): CharArray {
    val cs = s.toCharArray()
    // An empty string reaches cs[0] and throws ArrayIndexOutOfBoundsException.
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x39).toChar()
    }
    return cs
}
