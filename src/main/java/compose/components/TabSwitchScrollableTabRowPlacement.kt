package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Places the tabs one after another and records their positions.
 * Composes the indicator and places it over the whole tab row.
 *
 * @param padding The padding at the start and end of the edges.
 * @param tabPlaceables The tabs to place.
 * @param measureScope The [SubcomposeMeasureScope] in which the tabs are placed.
 * @param scrollableTabData Receives the positions of the laid out tabs.
 * @param selectedTabIndex The index of the currently selected tab.
 * @param delimiter The horizontal delimiter between tabs.
 * @param badgePlaceables The badge [Placeable]s, keyed by the index of the tab they follow.
 * @param indicator Draws the indicator from the positions of all tabs.
 * @param layoutHeight The height of the whole tab scrollable layout.
 * @param layoutWidth The width of the whole tab scrollable layout.
 */
internal fun TabSwitchScrollableTabRowPlacement(
    padding: Int,
    tabPlaceables: List<Placeable>,
    measureScope: SubcomposeMeasureScope,
    scrollableTabData: TabSwitchScrollableTabData,
    selectedTabIndex: Int,
    delimiter: Int,
    badgePlaceables: Map<Int, Placeable>,
    indicator: @Composable (List<TabSwitchTabPosition>) -> Unit,
    layoutHeight: Int,
    layoutWidth: Int
): Placeable.PlacementScope.() -> Unit = {
    val tabPositions = mutableListOf<TabSwitchTabPosition>()
    var offset = padding
    tabPlaceables.withIndex().forEach { tab ->
        tab.value.placeRelative(offset, 0)
        val left = with(measureScope) { offset.toDp() }
        val tabWidth = with(measureScope) { tab.value.width.toDp() }
        tabPositions.add(
            TabSwitchTabPosition(
                left = left,
                width = tabWidth
            )
        )
        badgePlaceables[tab.index]?.placeRelative(offset + tab.value.width, (layoutHeight - badgePlaceables.getValue(tab.index).height) / 2)
        offset += tab.value.width + delimiter
        // A badge after this tab shifts the following tabs by its width
        if (badgePlaceables.containsKey(tab.index)) {
            offset += badgePlaceables[tab.index]?.width ?: 0
        }
    }
    // The indicator is measured with the width and height of the whole tab row,
    // and then placed on top of the tabs.
    measureScope
        .subcompose(strings[0]) { indicator(tabPositions) }
        .forEach {
            it.measure(constraints = Constraints.fixed(width = layoutWidth, height = layoutHeight))
                .placeRelative(x = 0, y = 0)
        }

    scrollableTabData.onLaidOut(
        density = measureScope,
        edgeOffset = padding,
        tabPositions = tabPositions,
        selectedTab = selectedTabIndex
    )
}

// Kept in scrambled form and restored when the file is loaded.
private val strings: Array<String?> = unscrambleAll()

private fun unscrambleAll(): Array<String?> {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val packed = ""
    val length = packed.length
    var chunkLength = '\t'.code
    var start = -1
    while (packed.isNotEmpty()) {
        start++
        result[count++] = unscramble(35, flipSingleChar(packed.substring(start, start + chunkLength)))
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
        chars[0] = (chars[0].code xor 0x14).toChar()
    }
    return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 17
            1 -> 47
            2 -> 67
            3 -> 90
            4 -> 65
            5 -> 111
            else -> 20
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
