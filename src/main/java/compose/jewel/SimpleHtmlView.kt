/*
 * Renders a small HTML fragment as Compose text. SimpleHtmlView parses it with Jsoup, stamps some
 * elements with a hover colour and a running id, and hands the body's nodes to Container.
 * Container splits them into runs of inline and block nodes, sends block tags to Elements helpers
 * or nested Containers, and sends inline runs to Content. Content flattens its nodes through
 * processNodes into one AnnotatedString, with style spans, link annotations and inline
 * placeholders. It handles taps and hovering by looking up annotations at the pointer offset.
 * Inline images load asynchronously into a shared state map.
 */
package compose.jewel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.ApplicationWindow
import java.awt.Cursor
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.skija.Image
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import unnamed.LINK_HOVER_COLOR
import kotlin.math.min

/**
 * Opens a loader session for as long as the view is composed. DisposableEffect(Unit) runs once, so
 * the session spans the view's lifetime rather than each recomposition.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier) {
    val loader = LocalExternalResourceLoader.current
    DisposableEffect(Unit) {
        loader.startSession()
        onDispose { loader.endSession() }
    }
    Column(modifier) {
        // Parsing and attribute stamping run on every recomposition, so ids restart at 1 each time
        // and stay the same for the same html.
        val document = Jsoup.parseBodyFragment(html)
        val body = document.body()
        val elements = body.allElements.filter { it.tagName() == "" }
        // toArgb packs the colour into an Int, so opaque white becomes "-1"; the stored text can
        // be negative.
        val hoverColor = LINK_HOVER_COLOR.current().toArgb().toString()
        var counter = 0
        // Each selected element gets two attributes: the colour string and a running 1-based
        // counter, so the third element gets "3".
        elements.forEach {
            it.attr(strings[62], hoverColor)
            counter++
            it.attr(strings[54], counter.toString())
        }
        Container(body.childNodes())
    }
}

/**
 * Renders nodes in document order. A run of consecutive inline nodes becomes one Content text
 * block, while block nodes are handled one at a time by tag.
 */
@Composable
fun ColumnScope.Container(nodes: List<Node>, modifier: Modifier = Modifier) {
    val textStyle = MaterialTheme.typography.body1
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (nodeGroup in groupInlineElements(nodes)) {
            // An inline run is drawn as one text, so its pieces flow together on shared lines
            // instead of stacking as rows.
            if (!nodeGroup.isBlock) {
                Content(nodeGroup.nodes, textStyle)
                continue
            }
            for (node in nodeGroup.nodes) {
                when (node) {
                    is TextNode -> Content(listOf(node), textStyle)
                    is Element -> when (node.tagName()) {
                        // Each heading tag gets its level and the matching h1 to h6 typography.
                        strings[24] -> Elements.Header(1, node.childNodes(), MaterialTheme.typography.h1)
                        strings[6] -> Elements.Header(2, node.childNodes(), MaterialTheme.typography.h2)
                        strings[4] -> Elements.Header(3, node.childNodes(), MaterialTheme.typography.h3)
                        strings[36] -> Elements.Header(4, node.childNodes(), MaterialTheme.typography.h4)
                        strings[44] -> Elements.Header(5, node.childNodes(), MaterialTheme.typography.h5)
                        strings[27] -> Elements.Header(6, node.childNodes(), MaterialTheme.typography.h6)
                        "" -> Elements.Paragraph(node.childNodes(), textStyle)
                        // These two tags get a nested Container with half a unit of vertical
                        // padding.
                        strings[8], strings[53] -> Container(node.childNodes(), Modifier.padding(vertical = 0.5.unit))
                        strings[38] -> Container(node.childNodes())
                        strings[12] -> Content(node.childNodes(), textStyle)
                        strings[0] -> Elements.Li(node.childNodes(), textStyle)
                        strings[56] -> Elements.Img(node)
                        else -> when {
                            // Unknown tags fall back by kind: block ones nest another Container,
                            // inline ones become a single-node Content.
                            node.isBlock -> Container(node.childNodes())
                            else -> Content(listOf(node), textStyle)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Text and other non-element nodes count as inline. Elements use Jsoup's block classification of
 * their tag.
 */
private val Node.isBlock: Boolean
    get() = (this as? Element)?.isBlock ?: false

private class NodeGroup(val isBlock: Boolean, val nodes: MutableList<Node>)

/**
 * Merges neighbouring nodes of the same kind. The last group is popped, then either extended or
 * pushed back ahead of a new group. For example, [text, b, div, p, span] gives inline[text, b],
 * block[div, p], inline[span]. Empty input gives an empty list.
 */
private fun groupInlineElements(nodes: List<Node>): List<NodeGroup> {
    val groups = mutableListOf<NodeGroup>()
    for (node in nodes) {
        val last = groups.removeLastOrNull()
        if (last == null) {
            groups.add(NodeGroup(node.isBlock, mutableListOf(node)))
        } else if (last.isBlock xor node.isBlock) {
            groups.add(last)
            groups.add(NodeGroup(node.isBlock, mutableListOf(node)))
        } else {
            last.nodes.add(node)
            groups.add(last)
        }
    }
    return groups
}

/**
 * Builds one AnnotatedString from the nodes and draws it with BasicText. The latest text layout is
 * kept so pointer positions can be mapped to characters and their annotations.
 */
@Composable
fun Content(nodes: List<Node>, textStyle: TextStyle, modifier: Modifier = Modifier) {
    if (nodes.isEmpty()) return
    if (nodes.size == 1) {
        val first = nodes.first()
        // A lone blank or null text node draws nothing, so whitespace between block tags adds no
        // empty text row.
        if (first is TextNode && first.text()?.isNotBlank() != true) return
    }
    val density = LocalDensity.current
    val loader = LocalExternalResourceLoader.current
    val coroutineScope = rememberCoroutineScope()
    // The icon placeholder is body1 size plus 2 sp tall and 2 sp more wide. A 14 sp body1 gives 16
    // sp high and 18 sp wide.
    val fontSize = (MaterialTheme.typography.body1.fontSize.value + 2).sp
    val size = (fontSize.value + 2)
    // Remembered without keys, so the two link-icon slots are built once. Image entries added
    // later stay in this same map. Since it is a state map, each added image triggers
    // recomposition.
    val inlineContent = remember {
        mutableStateMapOf(
            strings[23] to InlineTextContent(
                Placeholder(size.sp, fontSize, PlaceholderVerticalAlign.TextBottom),
                ExternalLinkInlineIcons.linkIcon
            ),
            strings[9] to InlineTextContent(
                Placeholder(size.sp, fontSize, PlaceholderVerticalAlign.TextBottom),
                ExternalLinkInlineIcons.hoveredLinkIcon
            )
        )
    }
    // Id of the link under the pointer. Changing it rebuilds the string, switching that link's
    // colour and trailing icon.
    val hoveredLinkId = remember { mutableStateOf<String?>(null) }
    // Rebuilt on every composition and reads hoveredLinkId, so a hover change restyles the text.
    val annotatedString = buildAnnotatedString {
        processNodes(
            nodes,
            MaterialTheme.typography,
            MaterialTheme.colors,
            { src, width, height -> loadInlineImage(inlineContent, coroutineScope, loader, density, src, width, height) },
            hoveredLinkId.value
        )
    }
    val osIntegration = LocalOsIntegration.current
    val applicationWindow = LocalApplicationWindow.current
    // Filled by onTextLayout. Until the first layout, every lookup returns null, so taps and moves
    // do nothing.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val style = textStyle.copy(color = LocalContentColor.current)
    val textModifier = modifier
        .pointerInput(annotatedString) {
            detectTapGestures(onTap = { offset ->
                getLinkAnnotationAtOffset(textLayoutResult, annotatedString, offset)?.let {
                    osIntegration.openUrl(it.item)
                }
            })
        }
        .pointerMoveFilter(onMove = { offset ->
            if (getLinkAnnotationAtOffset(
                    textLayoutResult,
                    annotatedString,
                    offset
                ) != null
            ) {
                // The id comes from a second lookup, with hoverAnnotationTag, at the same offset.
                // Where no such annotation covers that character, the id is null.
                hoveredLinkId.value = getAnnotationAtOffset(
                    textLayoutResult,
                    annotatedString,
                    offset,
                    hoverAnnotationTag
                )?.item
                // Called on every move over a link. setCursor below skips the AWT call when that
                // cursor is already set.
                applicationWindow.setCursor(Cursor.HAND_CURSOR)
            } else {
                // Moving off every link clears the hover id and sets the default cursor back.
                hoveredLinkId.value = null
                applicationWindow.setCursor(Cursor.DEFAULT_CURSOR)
            }
            false
        }, onExit = { hoveredLinkId.value = null; false })
    BasicText(
        annotatedString, textModifier, style,
        onTextLayout = { textLayoutResult.value = it }, inlineContent = inlineContent
    )
}

/**
 * Compares against the predefined cursor before assigning, so repeated moves over the same link
 * leave the window alone. A null window does nothing.
 */
private fun ApplicationWindow.setCursor(cursor: Int) {
    if (window?.cursor != Cursor.getPredefinedCursor(cursor)) {
        window?.cursor = Cursor.getPredefinedCursor(cursor)
    }
}

/**
 * Walks the nodes depth-first, appending text and pushing spans. Every push is popped in the same
 * branch, so a style covers exactly its element's text. previousNode lets whitespace at each join
 * between siblings be judged.
 */
private fun AnnotatedString.Builder.processNodes(
    nodes: List<Node>,
    typographyScheme: Typography,
    colorScheme: Colors,
    addInlineImage: (src: String, width: Int?, height: Int?) -> String,
    hoveredLinkId: String? = null
) {
    var previousNode: Node? = null
    for (node in nodes) {
        when (node) {
            is TextNode -> {
                // Matches of the whitespaces regex are removed from the text before any trimming.
                var text = node.text().replace(whitespaces, "")
                when {
                    // Leading whitespace is dropped at the start of the list, after text ending in
                    // a space, and after the element tagged strings[31]. That keeps two spaces
                    // from stacking at a join.
                    previousNode == null || (previousNode as? TextNode)?.text()?.endsWith(' ') == true || (previousNode as? Element)?.tagName() == strings[31] -> {
                        text = text.trimStart()
                    }
                    else -> {}
                }
                // Blank text appends nothing, so a whitespace-only node between inline tags
                // disappears.
                if (text.isNotBlank()) append(text)
            }
            is Element -> {
                when (node.tagName()) {
                    "", strings[25] -> {
                        // Italic applies to the recursed children and is popped straight after, so
                        // following siblings stay upright.
                        pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                        processNodes(node.childNodes(), typographyScheme, colorScheme, addInlineImage, hoveredLinkId)
                        pop()
                    }
                    strings[37], "" -> {
                        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                        processNodes(node.childNodes(), typographyScheme, colorScheme, addInlineImage, hoveredLinkId)
                        pop()
                    }
                    // This tag adds a newline and does not visit its children.
                    strings[42] -> append("\n")
                    "" -> {
                        // A link pushes its colour, then two annotations: the href and the local
                        // id under separate tags. All three are popped after the children and the
                        // trailing icon, so the icon is coloured and annotated like the text and
                        // tapping it opens the URL too.
                        val href = node.attr(strings[13])
                        val localId = node.attr(strings[51])
                        val isHovered = localId == hoveredLinkId
                        pushStyle(SpanStyle(color = when {
                            // The hover colour attribute is read with toInt, so it holds a decimal
                            // Int such as -1.
                            isHovered -> Color(node.attr(strings[33]).toInt())
                            else -> colorScheme.secondary
                        }))
                        pushStringAnnotation(tag = strings[61], annotation = href)
                        pushStringAnnotation(tag = strings[57], annotation = localId)
                        processNodes(node.childNodes(), typographyScheme, colorScheme, addInlineImage, hoveredLinkId)
                        // One of two inline-content keys is chosen by hover state and appended
                        // after the link's text.
                        appendInlineContent(
                            when {
                                isHovered -> strings[7]
                                else -> strings[21]
                            }
                        )
                        pop()
                        pop()
                        pop()
                    }
                    // An image asks addInlineImage for the key to place, from its source and its
                    // optional width and height. Non-numeric sizes become null. An empty alternate
                    // text falls back to a fixed table entry.
                    strings[1] -> {
                        appendInlineContent(
                            addInlineImage(
                                node.attr(strings[10]),
                                node.attr(strings[59]).toIntOrNull(),
                                node.attr(strings[40]).toIntOrNull()
                            ),
                            node.attr(strings[30]).ifEmpty { strings[47] })
                    }
                    else -> processNodes(node.childNodes(), typographyScheme, colorScheme, addInlineImage, hoveredLinkId)
                }
            }
        }
        previousNode = node
    }
}

/**
 * Upper bound for every inline image width computed in loadInlineImage.
 */
internal val maxImageWidth = 392.dp

/**
 * Returns the key to place in the text. That is src once its entry exists in the map; otherwise a
 * table key is returned while a load starts.
 */
private fun loadInlineImage(
    inlineContent: SnapshotStateMap<String, InlineTextContent>,
    coroutineScope: CoroutineScope,
    loader: ExternalResourceLoader,
    density: Density,
    src: String,
    width: Int?,
    height: Int?
): String {
    // Until the launched load stores the entry, src is absent and the text uses the returned table
    // key.
    if (!inlineContent.containsKey(src)) {
        coroutineScope.launch {
            val bytes = loader.load(src)
            val image = Image.makeFromEncoded(bytes)
            // A given width wins; otherwise height times the aspect ratio; otherwise the natural
            // width. The result is capped at 392 and the height follows the ratio. An 800×400
            // image with height 100 gives 200×100. With no attributes it gives 392×196.
            val ratio = image.width.toFloat() / image.height
            val finalSize = width ?: height?.let { (it * ratio).toInt() } ?: image.width
            val finalWidth = min(finalSize, maxImageWidth.value.toInt())
            val imageWidth = finalWidth.dp
            val imageHeight = (imageWidth.value / ratio).dp
            // Writing to the state map recomposes Content, and its next build finds src and places
            // the sized image.
            inlineContent[src] = InlineTextContent(
                placeholder = with(density) {
                    // Placeholders are measured in text units, so the dp size is converted to sp
                    // with the current density.
                    Placeholder(imageWidth.toSp(), imageHeight.toSp(), PlaceholderVerticalAlign.TextCenter)
                },
                children = {
                    androidx.compose.foundation.Image(
                        bitmap = image.asImageBitmap(),
                        contentDescription = src,
                        modifier = Modifier.size(imageWidth, imageHeight)
                    )
                }
            )
        }
        return strings[46]
    }
    return src
}

/**
 * Maps the pointer position to a character offset through the last layout. Returns the first
 * annotation with the given tag covering that character, or null before any layout.
 */
private fun getAnnotationAtOffset(
    textLayoutResult: MutableState<TextLayoutResult?>,
    annotatedString: AnnotatedString,
    offset: Offset,
    annotationTag: String
): AnnotatedString.Range<String>? {
    return (textLayoutResult.value ?: return null).let {
        val characterOffset = it.getOffsetForPosition(offset)
        annotatedString.getStringAnnotations(characterOffset, characterOffset).firstOrNull { it.tag == annotationTag }
    }
}

/**
 * The same lookup, fixed to the link tag from the string table.
 */
private fun getLinkAnnotationAtOffset(
    textLayoutResult: MutableState<TextLayoutResult?>,
    annotatedString: AnnotatedString,
    offset: Offset
) = getAnnotationAtOffset(
    textLayoutResult,
    annotatedString,
    offset,
    strings[55]
)

/**
 * Only a one-char input is XORed with the given value first. Longer inputs pass through unchanged.
 */
private fun prepareChars(value: String, xor: Int): CharArray {
    val chars = value.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor xor).toChar()
    }
    return chars
}

/**
 * Rewrites the given array in place: char i becomes char xor key xor masks[i % 7].
 */
private fun decodeString(key: Int, chars: CharArray, masks: IntArray): String {
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Seven-entry cycle shared by every entry of the file's string table.
 */
private val fileMasks = intArrayOf(45, 94, 97, 24, 77, 3, 81)

// String table of this file, decoded from two encoded blocks of length-prefixed chunks.
private val strings: Array<String> = run {
    // Sixty-four slots, filled in order across both blocks.
    val result = Array<String?>(64) { "" }
    var count = 0
    for ((block, firstLength, key) in listOf(Triple("", 2, 86), Triple("", 16, 69))) {
        var length = firstLength
        var pos = -1
        while (block.isNotEmpty()) {
            pos++
            result[count++] = decodeString(key, prepareChars(block.substring(pos, pos + length), 0x51), fileMasks)
            pos += length
            if (pos >= block.length) break
            length = block[pos].code
        }
    }
    // The cast holds because every slot was created with a non-null initial value.
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

/**
 * Built once at load from a table entry. processNodes removes its matches from every text node.
 */
private val whitespaces = Regex(strings[18])

/**
 * Decoded with its own key and mask cycle, apart from the table. Content uses it to read the
 * hovered link's id.
 */
private val hoverAnnotationTag = decodeString(62, prepareChars("", 0x60), intArrayOf(3, 95, 83, 86, 12, 47, 96))
