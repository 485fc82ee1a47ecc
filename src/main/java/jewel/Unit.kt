package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The layout grid step: sizes in the app are multiples of one unit.
 */
val Number.unit: Dp
    get() = (toFloat() * 8).dp
