/*
 * Fixes ProgressIndicator at one exact size so it can sit inline with text.
 */
package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A small endless spinner of [size], to stand in a line of text.
 */
@Composable
fun LoaderInline(size: Dp, modifier: Modifier = Modifier) {
    // requiredSize enforces the size even when the parent's constraints ask for a smaller or
    // larger one.
    ProgressIndicator(modifier = modifier.requiredSize(size))
}
