/*
 * Draws the searchable project list and each project's row with its menu. ProjectsList filters and
 * orders the entries, then flattens them into list items with a divider between projects. A row
 * opens its project on click or Enter. Its menu opens the project with the default or a chosen
 * tool, toggles the favorite or marks it special. Every action runs in a coroutine of the
 * remembered scope.
 */
package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import compose.components.MoreIconHoverIndication
import compose.components.decorations.SecondaryText
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import kotlinx.coroutines.launch
import unnamed.HumanizedRelativeTime
import unnamed.breakable

@Composable
fun ProjectsList(projects: List<ApplicationManagerModelProjectEntry>, filter: String) {
    val applicationManager = localApplicationManager.current
    val scope = rememberCoroutineScope()
    // The trimmed filter is matched anywhere in the path, ignoring case, so a blank filter keeps
    // every project. The stable sort lifts favorites and keeps the incoming order within each
    // group. Each divider goes before every project but the first, keyed with a leading "-" so its
    // key differs from the project's.
    val items = projects
        .filter { it.project.fullPath.contains(filter.trim(), ignoreCase = true) }
        .sortedByDescending { it.project.favorite }
        .flatMapIndexed { index, entry ->
            listOfNotNull(
                if (index > 0) ListItem("-" + entry.project.fullPath, true, content = projectSeparator) else null,
                ListItem(entry.project.fullPath, onEnter = { scope.launch { OpenProjectOnEnter(applicationManager, entry).run() } }) {
                    Project(entry, it)
                },
            )
        }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // Dividers are drawn directly with false as their focus flag. Projects go through
        // FocusableItem with their Enter action.
        items.forEach { if (it.isHeader) it.content(false) else FocusableItem(it.onEnter, it.content) }
    }
}

@Composable
private fun Project(entry: ApplicationManagerModelProjectEntry, hasFocus: Boolean) {
    val applicationManager = localApplicationManager.current
    val settingsManager = localSettingsManager.current
    val i18n = localI18n.current
    val scope = rememberCoroutineScope()
    // A click anywhere on the row opens the project. A focused row is tinted with the primary
    // colour at 10% opacity.
    Row(
        Modifier.fillMaxWidth().clickable { scope.launch(block = OpenProjectOnClick(applicationManager, entry)) }
            .background(if (hasFocus) MaterialTheme.colors.primary.copy(alpha = 0.1f) else Color.Transparent)
            .padding(vertical = 1.unit, horizontal = 2.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text the spare width, which keeps the menu at the row's end.
        Column(Modifier.weight(1f)) {
            Text(if (entry.project.favorite) "★ " + entry.project.name else entry.project.name)
            SecondaryText(entry.project.fullPath.breakable())
            SecondaryText(HumanizedRelativeTime(entry.project.lastOpened))
        }
        Dropdown(
            listOf<DropdownItem<() -> Unit>>(DropdownItem({ scope.launch { OpenProjectFromMenu(applicationManager, entry).run() } }) { Text(i18n.tr("Open")) }) +
                entry.openItems.map { item ->
                    DropdownItem<() -> Unit>({
                        scope.launch {
                            ProjectMenuSettingsUpdate(settingsManager, item, entry).run()
                            // The copy carries the chosen tool's key, so that tool starts after
                            // the settings update, even before the change reaches the list.
                            OpenProjectFromMenu(applicationManager, entry.copy(defaultOpenItemKey = item.key)).run()
                        }
                    }) { Text(i18n.tr("Open with {0}", item.name)) }
                } +
                listOf<DropdownItem<() -> Unit>>(
                    DropdownItem({ scope.launch(block = ProjectFavoriteUpdate(settingsManager, entry)) }) {
                        // The label follows the favorite flag the row was drawn with.
                        Text(if (entry.project.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites"))
                    },
                    DropdownItem({ scope.launch(block = ProjectSpecialUpdate(settingsManager, entry)) }) { Text(i18n.tr("Set special")) },
                ),
            onItemClick = { it() },
            indication = MoreIconHoverIndication(),
            icon = projectMenuIcon,
        )
    }
}
