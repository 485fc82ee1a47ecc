package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import jewel.unit

/**
 * Lays out the scrollable tab row content.
 *
 * @param edgePadding the padding at the start and end of the list of tabs.
 * @param tabDelimiter the horizontal delimiter between tabs.
 * @param tabs the tabs themselves.
 * @param scrollableTabData receives the positions of the laid out tabs.
 * @param selectedTabIndex the index of the selected tab.
 * @param indicatorContainer draws the indicator over the whole tab row from the positions of all tabs.
 */
internal fun TabSwitchScrollableTabRowLayout(
    edgePadding: Dp,
    tabDelimiter: Dp,
    tabs: @Composable () -> Unit,
    scrollableTabData: TabSwitchScrollableTabData,
    selectedTabIndex: Int,
    indicatorContainer: @Composable (tabPositions: List<TabSwitchTabPosition>) -> Unit,
): SubcomposeMeasureScope.(Constraints) -> MeasureResult = { constraints ->
    // Padding in pixels
    val edgePaddingPx = edgePadding.roundToPx()
    val tabDelimiterPx = tabDelimiter.roundToPx()

    // Tabs are measured with minWidth set to 0 so each one wraps its own content
    val tabConstraints = constraints.copy(minWidth = 0)
    val badges = mutableMapOf<Int, Placeable>()
    val placeables = subcompose(strings[2], tabs).mapIndexed { index, measurable ->
        if (measurable.layoutId == strings[1]) {
            // A badge is keyed by the index of the tab before it
            badges[index - 1 - badges.size] =
                measurable.measure(tabConstraints)
            null
        } else {
            measurable.measure(tabConstraints)
        }
    }.filterNotNull()
    var layoutWidth = edgePaddingPx * 2 + placeables.size * tabDelimiterPx
    var layoutHeight = 0
    placeables.forEachIndexed { index, placeable ->
        layoutWidth += placeable.width
        if (badges.containsKey(index)) {
            layoutWidth += badges[index]?.width ?: 0
        }
        layoutHeight = maxOf(layoutHeight, placeable.height)
    }

    layout(
        layoutWidth,
        layoutHeight,
        placementBlock = TabSwitchScrollableTabRowPlacement(
            edgePaddingPx, placeables, this, scrollableTabData, selectedTabIndex, tabDelimiterPx,
            badges,
            indicatorContainer, layoutHeight, layoutWidth
        )
    )
}

/**
 * The badge after a tab (a count, or a dot when empty): the layout tells it from the tabs by its layout id.
 */
@Composable
internal fun TabSwitchBadge(text: String) {
    Text(
        text,
        Modifier.layoutId(strings[1]!!)
            .padding(start = 0.5.unit)
            .background(MaterialTheme.colors.primary, CircleShape)
            .defaultMinSize(minWidth = 1.unit, minHeight = 1.unit)
            .padding(horizontal = 0.5.unit),
        color = MaterialTheme.colors.onPrimary,
        style = MaterialTheme.typography.caption,
    )
}

// Kept in scrambled form and restored when the file is loaded.
private val strings: Array<String?> = unscrambleAll()

private fun unscrambleAll(): Array<String?> {
    val result = Array<String?>(3) { "" }
    var count = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '\u0016'.code
    var start = -1
    while (packed.isNotEmpty()) {
        start++
        result[count++] = unscramble(42, flipSingleChar(packed.substring(start, start + chunkLength)))
        start += chunkLength
        if (start >= length) {
            break
        }
        chunkLength = packed[start].code
    }
    return result
}

private fun flipSingleChar(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x52).toChar()
    }
    return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 87
            1 -> 64
            2 -> 87
            3 -> 86
            4 -> 98
            5 -> 73
            else -> 82
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
