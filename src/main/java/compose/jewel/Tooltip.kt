/*
 * Shows hover tooltips in one shared overlay instead of inside each anchor. The tooltip modifier
 * tracks the pointer and the anchor's root position, and after a delay adds a drawing lambda to
 * the LocalTooltips list. TooltipHost must wrap the content: it draws every listed lambda above
 * that content and passes the host size in pixels, so each tooltip can clamp itself inside the
 * host. Leaving the anchor, reaching its right or bottom edge, or the anchor leaving composition
 * removes the entry.
 */
package compose.jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import jewel.unit

import kotlinx.coroutines.delay

import kotlin.math.abs
import kotlin.math.max

/**
 * Minimum gap in pixels kept between a tooltip and each edge of the host.
 */
private const val TOOLTIP_EDGE_OFFSET = 24

/**
 * Gap in pixels between the anchor's bottom edge and the tooltip's top.
 */
private const val TOOLTIP_BOTTOM_OFFSET = 8f

/**
 * Snapshot list of the tooltips now showing; each entry draws itself from the host width and
 * height, and adding or removing one recomposes the host.
 */
val LocalTooltips = staticCompositionLocalOf { mutableStateListOf<@Composable (Int, Int) -> Unit>() }

@Composable
fun TooltipHost(content: @Composable () -> Unit) {
    // The content is emitted first so that the tooltips drawn after it appear on top.
    content()
    with(LocalDensity.current) {
        BoxWithConstraints {
            // Max constraints are turned into whole pixels, matching the pixel offsets each
            // tooltip computes.
            LocalTooltips.current.forEach { it(maxWidth.roundToPx(), maxHeight.roundToPx()) }
        }
    }
}

@Composable
fun RichTooltip(content: @Composable BoxScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(2.dp), elevation = 0.5.unit) {
        Box(modifier = Modifier.padding(0.5.unit)) {
            content()
        }
    }
}

@Composable
fun Modifier.tooltip(text: String) = tooltip { RichTooltip { Text(text) } }

@Composable
fun Modifier.tooltip(delayMs: Int = 500, content: @Composable () -> Unit): Modifier {
    val tooltips = LocalTooltips.current
    // Null while the pointer is outside; it is set from the first move inside the anchor, which
    // fixes the tooltip's x for that whole hover.
    var hoverLocalPosition by remember { mutableStateOf<Offset?>(null) }
    var anchorSize by remember { mutableStateOf(IntSize.Zero) }
    // Root-space point just below the anchor's bottom-left corner.
    var anchorGlobalPosition by remember { mutableStateOf<Offset?>(null) }
    // Measured tooltip size used for clamping; it is zero until the first measure.
    var contentSize by remember { mutableStateOf(IntSize.Zero) }

    // Remembered once so that the same lambda instance can later be removed from the list; it
    // reads the state variables above, so it always draws with current values.
    val hintContainer: @Composable (Int, Int) -> Unit = remember<@Composable (Int, Int) -> Unit> {
        { containerWidth, containerHeight ->
            if (anchorGlobalPosition != null && hoverLocalPosition != null) {
                Box(
                    modifier = Modifier
                        .offset {
                            // Example: anchor x 100, hover x 30, host 800 px wide, tooltip 200 px
                            // wide gives 130, within 24..576. max keeps the upper bound at least
                            // 24, so coerceIn never gets a range below its minimum when the
                            // tooltip is wider than the host.
                            val x = (anchorGlobalPosition!!.x + (hoverLocalPosition?.x ?: 0f))
                                .toInt()
                                .coerceIn(
                                    TOOLTIP_EDGE_OFFSET,
                                    max(
                                        TOOLTIP_EDGE_OFFSET,
                                        containerWidth - contentSize.width - TOOLTIP_EDGE_OFFSET
                                    )
                                )
                            // y ignores the pointer: the tooltip sits 8 px below the anchor and is
                            // clamped the same way.
                            val y = anchorGlobalPosition!!.y.toInt().coerceIn(
                                TOOLTIP_EDGE_OFFSET,
                                max(
                                    TOOLTIP_EDGE_OFFSET,
                                    containerHeight - contentSize.height - TOOLTIP_EDGE_OFFSET
                                )
                            )

                            IntOffset(x, y)
                        }
                        .onSizeChanged { contentSize = it }
                ) {
                    content()
                }
            }
        }
    }

    // While hovering, the effects below are in composition; once the position goes back to null
    // they leave, which cancels a pending delay, and the elvis branch removes the entry.
    hoverLocalPosition?.let {
        LaunchedEffect(Unit) {
            delay(delayMs.toLong())
            // Checked again after the delay so that a pointer that left during the wait adds
            // nothing.
            hoverLocalPosition?.let {
                tooltips.add(hintContainer)
            }
        }

        // Removing on dispose covers both the hover ending and the whole anchor leaving
        // composition.
        DisposableEffect(Unit) {
            onDispose {
                tooltips.remove(hintContainer)
            }
        }
    } ?: tooltips.remove(hintContainer)

    // Every handler returns false, so pointer events are not consumed and still reach the anchor.
    return pointerMoveFilter(
        onMove = { position ->
            if (hoverLocalPosition == null) hoverLocalPosition = position
            // Hide the tooltip when the pointer reaches the right or bottom edge of the anchor
            if (abs(anchorSize.width - position.x.toInt()) <= 1 || abs(anchorSize.height - position.y.toInt()) <= 1) {
                hoverLocalPosition = null
                tooltips.remove(hintContainer)
            }
            false
        },
        onEnter = { false },
        onExit = {
            hoverLocalPosition = null
            tooltips.remove(hintContainer)
            false
        }
    ).onGloballyPositioned {
        // onGloballyPositioned runs after layout, so size and position follow the anchor when it
        // moves.
        anchorSize = it.size
        anchorGlobalPosition = it.localToRoot(Offset(0f, it.size.height + TOOLTIP_BOTTOM_OFFSET))
    }
}
