/*
 * Draws a full-width vertical gradient strip pinned to the top or bottom edge of a Box, fading
 * between the theme's surface color and transparent so scrolled content seems to fade at that
 * edge; the top and bottom variants only choose the alignment and the color order for one shared
 * strip.
 */
package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import jewel.unit

@Composable
fun BoxScope.Blinker(height: Dp, alignment: Alignment, fromColor: Color, toColor: Color, zIndex: Float = 1f) {
    // A zIndex above the default 0 draws the strip over its Box siblings, and the gradient runs
    // from fromColor at the strip's top to toColor at its bottom.
    Spacer(
        Modifier
            .align(alignment)
            .zIndex(zIndex)
            .background(Brush.verticalGradient(listOf(fromColor, toColor)))
            .height(height)
            .fillMaxWidth(),
    )
}

@Composable
fun BoxScope.TopBlinker(height: Dp, zIndex: Float = 1f) {
    // The strip is opaque surface at the Box's top edge and turns transparent further down.
    Blinker(
        height = height,
        alignment = Alignment.TopCenter,
        fromColor = MaterialTheme.colors.surface,
        toColor = Color.Transparent,
        zIndex = zIndex,
    )
}

@Composable
fun BoxScope.BottomBlinker(height: Dp, zIndex: Float = 1f) {
    // The colors are reversed, so the strip is opaque surface at the Box's bottom edge.
    Blinker(
        height = height,
        alignment = Alignment.BottomCenter,
        fromColor = Color.Transparent,
        toColor = MaterialTheme.colors.surface,
        zIndex = zIndex,
    )
}

/**
 * None of the functions here takes this as a default, so callers pass it as height explicitly.
 */
val DEFAULT_BLINKER_HEIGHT = 2.5.unit
