/*
 * Renders a tool's links as a vertical stack and logs an analytics event when a link is clicked.
 * ToolLinks picks either a single homepage link or one ToolLink per additional link in the feed
 * item, then appends any custom links, all inside ToolLinksList. ToolLinksList stacks the children
 * with fixed padding between them. The labels, link types and the layout slot key come from
 * file-level tables, which are built by XOR-decoding packed strings when the file is first loaded.
 */
package compose.components

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager

import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Blog
import jewel.icons.icon.Documentation
import jewel.icons.icon.Download
import jewel.icons.icon.Feedback
import jewel.icons.icon.Home
import jewel.icons.icon.IssueTracker
import jewel.icons.icon.Link
import jewel.icons.icon.Slack
import jewel.icons.icon.Twitter
import jewel.icons.icon.WhatsNew
import jewel.icons.icon.YouTube

import navigation.localNavigator
import navigation.Screen

@Composable
fun ToolLinks(feedItem: ApplicationManagerModelRemoteFeedItem, customLinks: (@Composable () -> Unit)? = null) {
    val productOverview = feedItem.productOverview

    val manager = localStatisticsManager.current

    val openWebsiteCounter = Counters.UI.ToolsOpenWebsite
    // Shared event payload for every link in this list; each click handler adds a Link entry
    // naming the link type with `+`.
    val data = EventAction.Open + EventGenerator.Mouse + EventData.Tool(feedItem.applicationType)

    return ToolLinksList {
        // With no overview, or an overview with no additional links, only a homepage link is
        // shown; otherwise the homepage link is left out.
        if (productOverview == null || productOverview.additionalLinks.isEmpty()) {
            HomepageLink(feedItem.name, feedItem.homeUrl) {
                manager.event(openWebsiteCounter, data + EventData.Link(homepageLinkEventName))
            }
        } else {
            productOverview.additionalLinks.forEach { link ->
                ToolLink(link) {
                    manager.event(openWebsiteCounter, data + EventData.Link(link.type))
                }
            }
        }

        // Custom links go in the same list after the feed links, so they are spaced the same way.
        customLinks?.invoke()
    }
}

@Composable
fun HomepageLink(productName: String, url: String, onClick: () -> Unit = {}) {
    // The label is translated with the product name as its argument, and the fixed type picks this
    // link's icon from iconsByLinkType.
    ToolLink(ApplicationManagerModelAdditionalLink(
        type = stringTable[4],
        name = localI18n.current.tr(stringTable[24], productName),
        link = url),
        onClick = onClick
    )
}

@Composable
fun OtherVersionsLink(applicationType: String, toolName: String, channel: String) {
    val navigator = localNavigator.current
    val t = localI18n.current
    // Passes no URL: the click navigates to the versions screen inside the app.
    Link(
        t.tr(stringTable[7]),
        onClick = {
            navigator.navigate(Screen.ToolVersions(applicationType, toolName, channel))
        },
        icon = Icon.Download,
        iconSize = ICON_SIZE,
    )
}


@Composable
fun ToolLink(productLink: ApplicationManagerModelAdditionalLink, external: Boolean = true, onClick: () -> Unit = {}) {
    Link(
        text = productLink.name,
        url = productLink.link,
        icon = iconsByLinkType[productLink.type] ?: Icon.Link,
        iconSize = ICON_SIZE,
        external = external,
        onClick = onClick
    )
}

// The string table is packed in two blocks, each decoded with its own mask.
private fun decodeStringTable(): Array<String> {
    val result = Array(29) { "" }
    val keys = intArrayOf(31, 56, 125, 50, 54, 60, 92)

    // The index returned by the first block is where the second block starts writing, so the two
    // blocks fill consecutive slots of the 29.
    val index = unpackStrings("", 15, result, 0) { it.toXorChars(92).decodeString(52, keys) }
    unpackStrings("", 8, result, index) { it.toXorChars(92).decodeString(13, keys) }

    return result
}

private fun decodeMeasureStrings(): Array<String> {
    val result = Array(2) { "" }
    val keys = intArrayOf(74, 53, 48, 8, 70, 18, 7)

    unpackStrings("", 22, result, 0) { it.toXorChars(7).decodeString(55, keys) }

    return result
}

// Each packed entry is preceded by a char holding its length; the first length is given.
private fun unpackStrings(
    packed: String,
    firstLength: Int,
    result: Array<String>,
    start: Int,
    decode: (String) -> String
): Int {
    var index = start
    var length = firstLength
    // Starting at -1 makes the first increment land on 0; later increments step past the length
    // char that comes before each entry.
    var position = -1

    while (true) {
        position++
        result[index++] = decode(packed.substring(position, minOf(position + length, packed.length)))
        position += length
        if (position >= packed.length) {
            // Returns the next free slot so that a following call can continue filling the array.
            return index
        }
        length = packed[position].code
    }
}

private fun String.toXorChars(seed: Int): CharArray {
    val result: CharArray = this.toCharArray()
    // Only a one-char string is XORed with the seed; longer strings are returned unchanged.
    if (result.size == 1) {
        result[0] = result[0].code.xor(seed).toChar()
    }
    return result
}

private fun CharArray.decodeString(
    mask: Int,
    keys: IntArray
): String = apply {
    for (i in indices) {
        // Each char is XORed with the mask combined with one of seven rotating keys, e.g. mask 52
        // with keys[0]=31 gives 43 for index 0, 7, 14 and so on.
        this[i] = this[i].code.xor(mask.xor(keys[i % 7])).toChar()
    }
}.concatToString().intern()

@Composable
fun ToolLinksList(modifier: Modifier = Modifier, links: @Composable () -> Unit) {
    Surface(modifier) {
        SubcomposeLayout { constraints ->
            val placeables = subcompose(measureStrings[1], links).map { it.measure(constraints) }
            val padding = LINK_PADDING.roundToPx()
            var requiredWidth = 0
            var requiredHeight = 0

            placeables.forEach { placeable ->
                requiredWidth = maxOf(requiredWidth, placeable.width)
                requiredHeight += placeable.height
            }

            // Padding goes only between children: heights 20, 30 and 10 with a 6 px gap give 60 +
            // 12 = 72.
            if (placeables.size > 1) {
                requiredHeight += padding * (placeables.size - 1)
            }

            layout(requiredWidth, requiredHeight) {
                var y = 0

                placeables.forEachIndexed { idx, placeable ->
                    placeable.placeRelative(0, y)
                    y += placeable.height

                    if (idx < placeables.size - 1) {
                        y += padding
                    }
                }
            }
        }
    }
}

/**
 * Top-level properties are initialised in file order, so this must stay above iconsByLinkType,
 * which reads it.
 */
private val stringTable = decodeStringTable()

private val ICON_SIZE = 2.unit

private val LINK_PADDING = 1.5.unit

private val iconsByLinkType: Map<String, ImageVector> =
    mapOf(
        stringTable[27] to Icon.Home,
        stringTable[2] to Icon.Documentation,
        stringTable[26] to Icon.Blog,
        stringTable[10] to Icon.Slack,
        stringTable[11] to Icon.Twitter,
        stringTable[15] to Icon.YouTube,
        stringTable[16] to Icon.Feedback,
        stringTable[17] to Icon.IssueTracker,
        stringTable[20] to Icon.WhatsNew,
        stringTable[23] to Icon.Link,
    )

/**
 * Decoded once at load; used as the link type in homepage click events.
 */
private val homepageLinkEventName = "".toXorChars(44).decodeString(108, intArrayOf(14, 30, 106, 59, 16, 97, 44))

private val measureStrings = decodeMeasureStrings()
