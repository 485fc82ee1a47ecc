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
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.demo.localAccountManager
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

private var flowFlag = 0

// Decoded string constants of this file.
private lateinit var strings: Array<String>

@Composable
fun Main(model: ModelJson, selfUpdates: UpdateInfo) {
    val projectsManager = localProjectsManager.current
    val updateManager = localUpdateManager.current
    val navigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    val localSettings = appSettings.current
    val i18n = localI18n.current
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
                Box(contentAlignment = Alignment.CenterEnd) {
                    FadeInOut(checkForUpdatesState.value) {
                        Text(i18n.tr("Checking for updates..."))
                    }
                    FadeInOut(!checkForUpdatesState.value && selfUpdates.updateRunning) {
                        Text(i18n.tr("Updating..."))
                    }
                    FadeInOut(
                        !checkForUpdatesState.value && !selfUpdates.updateRunning && selfUpdates.updateAvailable
                    ) {
                        Text(i18n.tr("Update"), Modifier.clickable { updateManager.update(selfUpdates) })
                    }
                }
                val accounts = localAccountManager.current.accounts.collectAsState().value
                if (accounts.any { !it.active }) {
                    Spacer(Modifier.width(1.unit))
                    AuthenticationWarning()
                }
                val storageManager = localStorageManager.current
                val lastShownVersion = rememberSaveable { mutableStateOf(storageManager.lastShownVersion) }
                val currentFeedItem = selfUpdates.currentFeedItem
                if (shouldShowWhatsNewIcon(selfUpdates, currentFeedItem, lastShownVersion.value)
                    && currentFeedItem != null
                ) {
                    Spacer(Modifier.width(1.unit))
                    val tooltipText = i18n.tra(TopBarStrings[8], TopBarStrings[9] to currentFeedItem.version)
                    IconButton(
                        Icon.Gift,
                        2.25.unit,
                        3.unit,
                        tooltipText,
                        {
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
        val updatesCount by derivedStateOf {
            model.local.count { it.defaultUpdate != null } +
                    model.manual.count { it.defaultUpdate != null }
        }
        DisposableShortcutSubscription(Unit) {
            addShortcut(changeTabToTools) { navigator.changeTab(Tab.Tools) }
            addShortcut(changeTabToProjects) { navigator.changeTab(Tab.Projects) }
        }
        var toolFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }
        var projectFilter by rememberSaveable { mutableStateOf(TextFieldValue()) }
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
                label = if (updatesCount > 0) updatesCount.toString() else null,
                false,
                values = PaddingValues(0.unit),
                content = { ToolsList(model, toolFilter.text) }),
            TabSwitchItem(
                title = Tab.Projects.title,
                modifier = Modifier.shortcut(
                    changeTabToProjects,
                    i18n.tr(strings[16])
                ) {
                    navigator.changeTab(Tab.Projects)
                },
                label = null,
                false,
                values = PaddingValues(),
                content = { ProjectsList(projects, projectFilter.text) }),
            onSwitch = { position, generator ->
                navigator.changeTab(if (position == POSITIONS.LEFT) Tab.Tools else Tab.Projects)
                statisticsManager.event(Counters.UI.SelfTabs, EventAction.Switch + generator)
            },
            positions = currentPosition,
            filter = {
                SearchInput(
                    if (navigator.mainPageTab == Tab.Tools) toolFilter else projectFilter,
                    i18n.tr(SearchStrings[1])
                ) {
                    if (navigator.mainPageTab == Tab.Tools) toolFilter = it
                    else projectFilter = it
                }
            })
    }
}

private fun shouldShowWhatsNewIcon(
    selfUpdates: UpdateInfo,
    currentFeedItem: RemoteFeedItem?,
    lastShownVersion: String?
) = currentFeedItem?.whatsNew != null &&
        (lastShownVersion?.let { Version(it) < Version(strings[7]) } ?: true) &&
        !selfUpdates.updateAvailable

// Strings of the top bar, packed as length-prefixed encoded segments.
private object TopBarStrings {
    private val mask = intArrayOf(38, 84, 126, 40, 122, 127, 44)
    private val values: Array<String> = ArrayList<String>(15).also {
        unpackStrings("", 24, 50, 0x2c, mask, it)
        unpackStrings("", 15, 116, 0x2c, mask, it)
    }.toTypedArray()

    operator fun get(index: Int): String = values[index]
}

// Strings of the search field, packed as length-prefixed encoded segments.
private object SearchStrings {
    private val values: Array<String> = ArrayList<String>(2).also {
        unpackStrings("", 11, 74, 0x60, intArrayOf(89, 118, 111, 59, 32, 97, 96), it)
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
    var length = firstLength
    var index = -1
    while (true) {
        index++
        into += decodeChars(key, seedChars(packed.substring(index, index + length), single), mask)
        index += length
        if (index >= packed.length) break
        length = packed[index].code
    }
}

private fun seedChars(s: String, single: Int): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor single).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray, mask: IntArray): String {
    for (p in chars.indices) {
        chars[p] = (chars[p].code xor (key xor mask[p % 7])).toChar()
    }
    return String(chars).intern()
}
