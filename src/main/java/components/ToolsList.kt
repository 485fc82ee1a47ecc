/*
 * Renders the tool list: installed tools first, then foldable sections for online, manually
 * installed and available tools, with each row kept only if its name matches the filter. ToolRow
 * draws every row as icon, name, version and per-kind actions, and wraps it in FocusableItem so
 * that Enter runs the row's main action. Section fold state starts from stored settings and is
 * written back when a header is clicked, while a non-blank filter forces every section open. Row
 * actions run in the row's coroutine scope; uninstall runs in GlobalScope after a snackbar
 * confirmation.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localStorageManager
import com.jetbrains.toolbox.manager.SnackbarManager
import compose.components.MoreIconHoverIndication
import compose.components.decorations.SecondaryText
import compose.views.tools.components.InstallProgress
import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.LoaderInline
import jewel.icons.Icon
import jewel.icons.icon.expand
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import navigation.Screen
import navigation.localNavigator

/** How long a row shows its inline loader after it asked its tool to open, in ms. */
const val INLINE_LOADER_DURATION = 1500L

@Composable
fun ToolsList(model: ModelJson, filter: String) {
    val i18n = localI18n.current
    val storageManager = localStorageManager.current
    val applicationManager = localApplicationManager.current
    val scope = rememberCoroutineScope()
    // Trims the filter on every call and ignores case; a blank filter matches every name, and "ed"
    // matches a tool named "Editor".
    val matches = { item: ApplicationManagerModelRemoteFeedItem -> item.name.contains(filter.trim(), ignoreCase = true) }
    // Rebuilt whenever filter changes: null while the filter is blank, so each section follows its
    // own stored choice, and true while searching, which opens all three sections whatever their
    // stored state and draws their headers as expanded.
    val enforcedOnlineToolsVisibility = remember(filter) { mutableStateOf<Boolean?>(if (filter.isBlank()) null else true) }
    // These three read storage only on first composition; after that they change only through
    // header clicks, which also write them back.
    val onlineToolsVisible = remember { mutableStateOf(storageManager.storage.displayOnlineTools) }
    val manualToolsVisible = remember { mutableStateOf(storageManager.storage.displayManuallyInstalledTools) }
    val availableToolsVisible = remember { mutableStateOf(storageManager.storage.displayAvailableTools) }
    val online = model.online.filter { matches(it.feedItem) }
    val manual = model.manual.filter { matches(it.feedItem) }
    // Not filtered: its size is the Available header's count, while the filtered list decides
    // which rows appear. With 10 uninstalled tools and a filter matching 2, the header reads
    // "Available (10)" over 2 rows.
    val notInstalled = model.remote.filter { it.installedBuilds.isEmpty() }
    val available = notInstalled.filter { matches(it.feedItem) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // Installed tools have no header or fold state and are listed whenever they match.
        model.local.filter { matches(it.feedItem) }.forEach { InstalledTool(it) }
        if (online.isNotEmpty()) {
            Box(Modifier.clickable {
                // The local state flips first so the section folds at once;
                // OnlineToolsVisibilityUpdate then gets the already flipped state to store.
                onlineToolsVisible.value = !onlineToolsVisible.value
                scope.launch { OnlineToolsVisibilityUpdate(storageManager, onlineToolsVisible)(this) }
            }) { OnlineToolsHeader(i18n, model, enforcedOnlineToolsVisibility, onlineToolsVisible)() }
            // The enforced value wins when set; otherwise the stored choice decides.
            if (enforcedOnlineToolsVisibility.value ?: onlineToolsVisible.value) OnlineToolsColumn(online)(this)
        }
        if (manual.isNotEmpty()) {
            Box(Modifier.clickable {
                manualToolsVisible.value = !manualToolsVisible.value
                scope.launch { ManualToolsVisibilityUpdate(storageManager, manualToolsVisible)(this) }
            }) { ColumnHeader(i18n.tr("Manually installed"), model.manual.size, !(enforcedOnlineToolsVisibility.value ?: manualToolsVisible.value)) }
            if (enforcedOnlineToolsVisibility.value ?: manualToolsVisible.value) ManuallyInstalledToolsColumn(manual)(this)
        }
        if (available.isNotEmpty()) {
            Box(Modifier.clickable {
                availableToolsVisible.value = !availableToolsVisible.value
                // Unlike the two sections above, this one writes to storage directly in the click
                // handler, without launching a coroutine.
                storageManager.update(SetDisplayAvailableToolsAction(availableToolsVisible))
            }) { ColumnHeader(i18n.tr("Available"), notInstalled.size, !(enforcedOnlineToolsVisibility.value ?: availableToolsVisible.value)) }
            if (enforcedOnlineToolsVisibility.value ?: availableToolsVisible.value) available.forEach { entry ->
                ToolRow(entry.feedItem, ApplicationIdAndChannel(entry.feedItem.applicationType)) {
                    Button(i18n.tr("Install"), onClick = {
                        scope.launch { installAvailableTool(applicationManager, entry.feedItem.applicationType, entry.feedItem.build) }
                    })
                }
            }
        }
    }
}

/** A section's header: its caption, how many tools it holds and whether it is folded. */
@Composable
fun ColumnHeader(caption: String, count: Int, isCollapsed: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 1.unit, horizontal = 2.unit), verticalAlignment = Alignment.CenterVertically) {
        Text("$caption ($count)", Modifier.weight(1f))
        jewel.Icon(Icon.expand, "", 1.5.unit, modifier = Modifier.rotate(if (isCollapsed) 0f else 90f))
    }
}

@Composable
private fun InstalledTool(entry: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = localApplicationManager.current
    val navigator = localNavigator.current
    val snackbarManager = LocalSnackbarManager.current
    val i18n = localI18n.current
    val scope = rememberCoroutineScope()
    // Guards against a second open: open launches only while this is false and sets it before
    // launching.
    val opening = remember { mutableStateOf(false) }
    val open = {
        if (!opening.value) {
            opening.value = true
            scope.launch { openInstalledTool(applicationManager, entry, opening) }
        }
    }
    // Turns a suspend action into a click handler that launches it in this row's scope, so it is
    // cancelled if the row leaves composition.
    fun run(action: suspend () -> Unit): () -> Unit = { scope.launch { action() } }
    // Includes the channel, so two channels of one tool get distinct keys and settings screens.
    val idAndChannel = ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId)
    // Enter on the focused row and a click both run the same guarded open.
    ToolRow(entry.feedItem, idAndChannel, open, Modifier.clickable(onClick = open)) {
        if (opening.value) LoaderInline(2.unit)
        entry.progress?.let { InstallProgress(it) }
        // The Update button appears only when an update exists and no install is in progress.
        if (entry.defaultUpdate != null && entry.progress == null) {
            Button(i18n.tr("Update"), onClick = run { updateInstalledTool(applicationManager, entry) })
        }
        // Items come in order: Open, one per custom child tool, Update and Skip (only with a
        // default update, since let yields null otherwise and listOfNotNull drops it), Roll back,
        // Downgrade, settings and Uninstall. Each item's value is its own handler, so onItemClick
        // just invokes it.
        Dropdown(
            listOfNotNull(
                DropdownItem(run { activateApplication(applicationManager, entry) }) { Text(i18n.tr("Open")) },
            ) + entry.customItems.values.map { DropdownItem(run { activateChildTool(applicationManager, entry, it) }) { Text(it.feedItem.name) } } +
                listOfNotNull(
                    entry.defaultUpdate?.let { DropdownItem(run { updateApplication(applicationManager, entry) }) { Text(i18n.tr("Update")) } },
                    entry.defaultUpdate?.let { DropdownItem(run { skipDefaultUpdate(applicationManager, entry) }) { Text(i18n.tr("Skip this update")) } },
                    DropdownItem(run { rollbackApplication(applicationManager, entry) }) { Text(i18n.tr("Roll back")) },
                    DropdownItem(run { downgradeApplication(applicationManager, entry) }) { Text(i18n.tr("Downgrade")) },
                    DropdownItem({ navigator.navigate(Screen.InstalledToolSettings(idAndChannel)) }) { InstalledToolMenuContent(i18n)() },
                    DropdownItem({ confirmAndUninstall(snackbarManager, applicationManager, entry) }) { Text(i18n.tr("Uninstall")) },
                ),
            onItemClick = { it() },
            indication = MoreIconHoverIndication(),
            icon = installedToolMenuIcon,
        )
    }
}

@Composable
fun OnlineTool(entry: ApplicationManagerModelLocalEntryModel) {
    // Rebuilt on each recomposition from the current statistics, snackbar and application
    // managers.
    val action = OnlineToolAction(localStatisticsManager.current, LocalSnackbarManager.current, entry, localApplicationManager.current)
    ToolRow(entry.feedItem, ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId)) {
        entry.progress?.let { InstallProgress(it) }
        // Unlike the installed-tool menu, the item's value is a key string rather than a handler,
        // and action receives that string when the item is picked; a null key becomes an empty
        // string.
        Dropdown(
            listOf(DropdownItem(OnlineToolAction.keys[1].orEmpty()) { Text(localI18n.current.tr("Remove")) }),
            onItemClick = action,
            indication = MoreIconHoverIndication(),
            icon = onlineToolMenuIcon,
        )
    }
}

@Composable
fun ManuallyInstalledTool(entry: ApplicationManagerModelLocalEntryModel) {
    val i18n = localI18n.current
    val applicationManager = localApplicationManager.current
    val osIntegration = LocalOsIntegration.current
    // Also gets Counters.UI.Tools and a mouse event tagged with the tool's type, alongside the
    // statistics manager.
    val action = ManuallyInstalledToolAction(
        LocalSnackbarManager.current, applicationManager, entry, osIntegration,
        localStatisticsManager.current, Counters.UI.Tools, EventGenerator.Mouse + EventData.Tool(entry.feedItem.applicationType),
    )
    val scope = rememberCoroutineScope()
    // The trailing Unit makes the lambda a () -> Unit instead of returning the launched Job, as
    // ToolRow and clickable expect.
    val open = { scope.launch { activateApplication(applicationManager, entry) }; Unit }
    ToolRow(entry.feedItem, ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId), open, Modifier.clickable(onClick = open)) {
        // The action's ids are hidden (all ""): the other items call their branches' functions themselves
        Dropdown(
            listOf(
                DropdownItem({ action(ManuallyInstalledToolAction.keys[1].orEmpty()) }) { Text(i18n.tr("Remove")) },
                DropdownItem({ scope.launch { osIntegrationAction(osIntegration, entry) }; Unit }) { Text(i18n.tr("Show in folder")) },
                DropdownItem({
                    // Calls the application manager directly rather than going through action.
                    scope.launch { applicationManager.updateLocalApplication(entry.feedItem.applicationType, entry.channelId) }; Unit
                }) { Text(i18n.tr("Update")) },
            ),
            onItemClick = { it() },
            indication = MoreIconHoverIndication(),
            icon = manualToolMenuIcon,
        )
    }
}

/** One row: icon, name and version, then [actions]; Enter on the focused row runs [onEnter]. */
@Composable
private fun ToolRow(
    feedItem: ApplicationManagerModelRemoteFeedItem,
    key: ApplicationIdAndChannel,
    onEnter: () -> Unit = {},
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // ToolItem gets the row key and onEnter and returns the handler and content that FocusableItem
    // uses; the content tints the row faintly in the primary colour while it holds focus.
    val item = ToolItem(key, onEnter) { hasFocus ->
        Row(
            modifier.fillMaxWidth().background(if (hasFocus) MaterialTheme.colors.primary.copy(alpha = 0.1f) else Color.Transparent)
                .padding(vertical = 1.unit, horizontal = 2.unit),
            horizontalArrangement = Arrangement.spacedBy(1.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Empty content description: the name beside it already labels the row.
            ImageFromDataUrl(feedItem.iconUrl, "", Modifier.size(4.unit))
            Column(Modifier.weight(1f)) {
                Text(feedItem.name)
                SecondaryText(feedItem.version)
            }
            actions()
        }
    }
    FocusableItem(item.onEnter, item.content)
}

/** A focusable box that runs [onEnter] when Enter is pressed while it has focus. */
@Composable
internal fun FocusableItem(onEnter: () -> Unit, content: @Composable (hasFocus: Boolean) -> Unit) {
    // hasFocus is true when the box or any child is focused, so a focused button inside still
    // tints the row.
    val hasFocus = remember { mutableStateOf(false) }
    // onFocusChanged and onKeyEvent sit before focusable in the chain, so they see the focus state
    // and key events of this box's own focus target.
    Box(
        Modifier.onFocusChanged { hasFocus.value = it.hasFocus }.onKeyEvent {
            // Only a key-down Enter runs onEnter and is consumed; key-up and other keys return
            // false and keep propagating, so Enter fires once per press.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) onEnter().let { true } else false
        }.focusable(),
    ) { content(hasFocus.value) }
}

fun confirmAndUninstall(
    snackbarManager: SnackbarManager,
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    // GlobalScope keeps the confirmation and uninstall running after the row that started them
    // leaves composition.
    GlobalScope.launch {
        // A null answer ends the coroutine without uninstalling; SnackbarManagerImpl returns null
        // while no host is connected.
        val wasConfirmed = snackbarManager.showSnackbar(SnackbarInfo.confirmUninstall(entry.feedItem.name)) ?: return@launch
        // Only a pressed confirm action uninstalls; a dismissed or timed-out snackbar gives false
        // and does nothing.
        if (wasConfirmed) applicationManager.uninstallApplication(entry.feedItem.applicationType, entry.channelId)
    }
}

/** Shows the tool's folder in the OS file manager. */
suspend fun osIntegrationAction(osIntegration: OSIntegrationManager, entry: ApplicationManagerModelLocalEntryModel) {
    osIntegration.openPath(entry.fullPath)
}
