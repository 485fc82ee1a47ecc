/*
 * Lays out a two-tab switcher: a horizontally scrollable row of tab titles with optional badges
 * and an indicator under the selected tab, an optional filter beside it, a divider, and the
 * selected tab's content. The selectedTab value drives all of it, because its ordinal picks both
 * the position the indicator is drawn at and the tab that TabSwitchScrollableTabData scrolls into
 * view. Clicks only report through onSwitch, so the caller must pass the new selection back in as
 * selectedTab.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.analytics.EventGenerator
import jewel.NoIndication
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

/**
 * Ordinals index the tab positions: LEFT is 0 and RIGHT is 1, matching the order the tabs are
 * emitted.
 */
enum class POSITIONS { LEFT, RIGHT }

val DefaultTabSwitchContentPadding = PaddingValues(vertical = APP_VERTICAL_PADDING)

class TabSwitchTabPosition(val left: Dp, val width: Dp) {
    // For example, left 16 dp and width 80 dp give right 96 dp.
    val right: Dp get() = left + width
}

/**
 * Keeps the selected tab scrolled into view once the tabs are laid out.
 */
class TabSwitchScrollableTabData(private val scrollState: ScrollState, private val coroutineScope: CoroutineScope) {
    /**
     * Last index scrolled to; null until the first layout.
     */
    private var selectedTab: Int? = null

    fun onLaidOut(density: Density, edgeOffset: Int, tabPositions: List<TabSwitchTabPosition>, selectedTab: Int) {
        // Layout runs often, so scrolling starts only when the selection changes, not on every
        // pass.
        if (this.selectedTab == selectedTab) return
        this.selectedTab = selectedTab
        // An index beyond the known positions is recorded but causes no scroll.
        val position = tabPositions.getOrNull(selectedTab) ?: return
        // Puts the tab's left edge edgeOffset pixels inside the viewport: left 120 dp at density 2
        // with edgeOffset 32 gives 240 - 32 = 208 px, which is then clamped into 0..maxValue.
        val target = with(density) { position.left.roundToPx() } - edgeOffset
        coroutineScope.launch { scrollState.animateScrollTo(target.coerceIn(0, scrollState.maxValue)) }
    }
}

/**
 * Two tabs ([left] and [right], each with an optional badge) over the content of the selected one.
 * [filter] stands to the right of the tabs.
 */
@Composable
fun TabSwitch(
    left: TabSwitchItem,
    right: TabSwitchItem,
    onSwitch: (POSITIONS, EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    selectedTab: POSITIONS,
    edgePadding: Dp = APP_HORIZONTAL_PADDING,
    filter: (@Composable () -> Unit)? = null,
) {
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scroll state and scope, so the remembered selection survives recomposition but
    // is rebuilt along with them.
    val scrollableTabData = remember(scrollState, coroutineScope) { TabSwitchScrollableTabData(scrollState, coroutineScope) }
    val indicatorColor = MaterialTheme.colors.primary
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SubcomposeLayout(
                Modifier.horizontalScroll(scrollState),
                TabSwitchScrollableTabRowLayout(
                    edgePadding = edgePadding,
                    tabDelimiter = 2.unit,
                    tabs = {
                        listOf(POSITIONS.LEFT to left, POSITIONS.RIGHT to right).forEach { (position, item) ->
                            TabSwitchTab(item, position == selectedTab) { onSwitch(position, EventGenerator.Mouse) }
                            // A badge is emitted right after its own tab.
                            if (item.badge != null) TabSwitchBadge(item.badge)
                        }
                    },
                    scrollableTabData = scrollableTabData,
                    selectedTabIndex = selectedTab.ordinal,
                    indicatorContainer = { tabPositions ->
                        Box(Modifier.fillMaxSize()) {
                            // Indexed by the selected ordinal, so the positions list must hold
                            // both tabs.
                            val position = tabPositions[selectedTab.ordinal]
                            Box(
                                Modifier.align(Alignment.BottomStart)
                                    .offset(x = position.left)
                                    .width(position.width)
                                    .height(2.dp)
                                    .background(indicatorColor)
                            )
                        }
                    },
                ),
            )
            if (filter != null) {
                // The filter takes the width the tabs leave, with the edge padding on its right.
                Box(Modifier.weight(1f).padding(end = edgePadding)) { filter() }
            }
        }
        Divider()
        // Only the selected tab's content is composed; the other one is not.
        val item = if (selectedTab == POSITIONS.LEFT) left else right
        TabSwitchContent(item)
    }
}

@Composable
private fun TabSwitchContent(item: TabSwitchItem) {
    // Only items marked scrollable scroll vertically; others are laid out at full height.
    val contentModifier = if (item.scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier
    // Scrolling comes before padding in the chain, so contentPadding scrolls along with the
    // content.
    Column(Modifier.fillMaxWidth().then(contentModifier).padding(item.contentPadding)) {
        item.content()
    }
}

@Composable
private fun TabSwitchTab(item: TabSwitchItem, selected: Boolean, onClick: () -> Unit) {
    // The title itself is the click target, with no indication; the selected tab is shown in
    // semibold, and a disabled tab is dimmed and ignores clicks.
    Text(
        item.title,
        item.modifier
            .clickable(remember { MutableInteractionSource() }, NoIndication, item.enabled, onClick = onClick)
            .widthIn(min = 4.unit) // a tab stays clickable while its title is blank
            .padding(vertical = 1.unit),
        color = MaterialTheme.colors.onSurface.copy(alpha = if (item.enabled) 1f else ContentAlpha.disabled),
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.body1,
    )
}
