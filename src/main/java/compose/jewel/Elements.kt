/*
 * Renders parsed HTML nodes as Compose UI: headings, paragraphs, list items and images. Headings
 * and paragraphs get a top-only padding equal to the font size times a ratio from paddingRatios,
 * then pass their nodes to Content. List items build a bullet label by walking up to the nearest
 * enclosing list element. Images load their bytes asynchronously through the external resource
 * loader and draw once the bytes arrive. Tag names, attribute names and ratio keys are read from
 * tables that unscramble restores when the companion initializes.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.demo.LocalExternalResourceLoader
import jewel.unit
import kotlinx.coroutines.launch
import org.jetbrains.skija.Codec
import org.jetbrains.skija.Data
import org.jetbrains.skija.Image as SkijaImage
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

class Elements {
    companion object {
        /**
         * Indexes used below (strings[15], strings[32] and so on) refer to this restored table;
         * the trailing arguments are the per-block keys, the entry count, the single-char mask and
         * the seven-value mask.
         */
        private val strings = unscramble(
            arrayOf("", ""),
            intArrayOf(28, 18),
            intArrayOf(89, 58),
            36,
            0x77,
            intArrayOf(45, 34, 108, 97, 106, 87, 119),
        )

        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            // In a dark theme the heading colour is fixed to white, and it reaches Content through
            // LocalContentColor.
            val color = if (MaterialTheme.colors.isLight) MaterialTheme.colors.onBackground else Color.White
            CompositionLocalProvider(LocalContentColor provides color) {
                // getValue throws NoSuchElementException for a level that has no key; for example,
                // a 24sp style with ratio 1.33 gets 31.92dp of top padding.
                val values = verticalPaddings(style.fontSize.value, paddingRatios.getValue("$level"))
                Content(nodes, style, Modifier.padding(values))
            }
        }

        @Composable
        fun Paragraph(
            nodes: List<Node>,
            style: TextStyle
        ) {
            // The "" key maps to 0.25, so a 16sp paragraph gets 4dp of top padding.
            val values = verticalPaddings(style.fontSize.value, paddingRatios.getValue(""))
            Content(nodes, style, Modifier.padding(values))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(verticalAlignment = Alignment.Top) {
                val listBullet = computeListBullet(nodes.firstOrNull())
                // The bullet goes through the same Content path as a synthetic text node.
                Content(listOf(TextNode(listBullet)), style, Modifier.padding(end = 1.unit))
                Column(horizontalAlignment = Alignment.Start) {
                    Container(nodes)
                }
            }
        }

        private fun computeListBullet(node: Node?): String {
            // An empty nodes list or a node with no list ancestor yields no bullet.
            val list = node?.parentList() ?: return ""
            if (list.tagName() == strings[15]) {
                val items = list.children().filter { it.tagName() == strings[20] }
                // Numbering counts only matching children. A node inside the third item gives
                // "3.", and a parent that is not among them gives "0.".
                return "${items.indexOf(node.parent()) + 1}."
            }
            if (list.parent()?.tagName() == strings[22]) return ""
            return ""
        }

        private fun Node.parentList(): Element? {
            // The search starts at the node itself, so a list element passed in is returned as is.
            var findList: Node? = this
            while (findList != null) {
                if (findList is Element && (findList.tagName() == strings[24] || findList.tagName() == strings[30]))
                    return findList
                findList = findList.parent()
            }
            return null
        }

        @Composable
        fun Img(node: Node) {
            val loader = LocalExternalResourceLoader.current
            val src = node.attr(strings[32])

            // An empty array means the image is not loaded yet; assigning the loaded bytes
            // triggers recomposition.
            val state = remember { mutableStateOf(ByteArray(0)) }
            val coroutineScope = rememberCoroutineScope()
            // Keyed on src, so a changed source starts a new load.
            LaunchedEffect(src) {
                coroutineScope.launch {
                    state.value = loader.load(src)
                }
            }
            if (state.value.isEmpty()) return
            val skImage = SkijaImage.makeFromEncoded(state.value)
            if (src.endsWith(strings[2])) {
                val width = node.attr(strings[19]).toIntOrNull()
                val height = node.attr(strings[29]).toIntOrNull()
                val imageRatio = skImage.width.toFloat() / skImage.height

                // A width attribute wins, then height times the aspect ratio, then the intrinsic
                // width. For example, with a 400x200 image and height 100, the ratio is 2 and the
                // width is 200. If the cap allows it, finalHeight is 100 and both scales are 0.5,
                // which keeps the aspect ratio.
                val imageWidth = width ?: height?.let { (it * imageRatio).toInt() } ?: skImage.width
                val finalWidth = imageWidth.coerceAtMost(maxImageWidth.value.toInt())
                val finalHeight = finalWidth / imageRatio
                val scaleX = finalWidth.toFloat() / skImage.width
                val scaleY = finalHeight / skImage.height

                GifAnimation(
                    Codec.makeFromData(Data.makeFromBytes(state.value)),
                    scaleX, scaleY)
            } else {
                // Static images draw at their decoded size, and the content description is taken
                // from an attribute.
                Image(bitmap = skImage.asImageBitmap(), contentDescription = node.attr(strings[23]))
            }
        }

        fun verticalPaddings(size: Float, ratio: Float): PaddingValues {
            val padding = size * ratio
            // The size is a sp value reused as a dp count, and bottom padding is always zero.
            return PaddingValues(top = padding.dp, bottom = 0.dp)
        }

        /**
         * The restored keys map to heading ratios, while "" holds the paragraph ratio.
         */
        private val paddingRatios = unscramble(
            arrayOf("", ""),
            intArrayOf(2, 2),
            intArrayOf(17, 98),
            6,
            0x63,
            intArrayOf(11, 15, 72, 17, 110, 124, 99),
        ).let { keys ->
            mapOf(
                keys[1] to 0.67f,
                keys[5] to 0.83f,
                keys[0] to 1f,
                keys[4] to 1.33f,
                keys[2] to 1.67f,
                keys[3] to 2.33f,
                "" to 0.25f,
            )
        }

        /*
         * Restores strings kept XOR-scrambled in blocks: the first entry of a block has the given
         * length, every later entry is preceded by a char holding its length.
         */
        private fun unscramble(
            blocks: Array<String>,
            firstLengths: IntArray,
            keys: IntArray,
            count: Int,
            singleCharMask: Int,
            mask: IntArray,
        ): Array<String> {
            // Slots that no entry fills stay as "" rather than null. The index runs across all
            // blocks, so count must cover the total number of entries.
            val result = Array<String?>(count) { "" }
            var index = 0
            for (block in blocks.indices) {
                val data = blocks[block]
                var length = firstLengths[block]
                var pos = 0
                while (data.isNotEmpty()) {
                    val chars = data.substring(pos, pos + length).toCharArray()
                    // A one-char entry is XORed with singleCharMask before the general pass.
                    if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
                    for (i in chars.indices) {
                        // Each char is XORed with keys[block] xor mask[i % 7]; for example, key 89
                        // and mask 45 combine to 116.
                        chars[i] = (chars[i].code xor (keys[block] xor mask[i % 7])).toChar()
                    }
                    result[index++] = String(chars).intern()
                    pos += length
                    if (pos >= data.length) break
                    // The char after an entry holds the next entry's length and is skipped as
                    // data.
                    length = data[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
