/*
 * Builds the "more" glyph once, a single filled horizontal bar. It caches the bar for all later
 * reads of the lowercase Icon.more extension.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/**
 * Set by the first read of Icon.more and reused after that.
 */
private var _more: ImageVector? = null

val Icon.more: ImageVector
    get() {
        if (_more != null) {
            return _more!!
        }
        _more =
            Builder(
                    name = "More",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // A 16 by 4 rectangle from x 4 to 20 and y 10 to 14, centred vertically on
                        // the 24-unit viewport.
                        moveTo(4f, 10f)
                        lineTo(20f, 10f)
                        lineTo(20f, 14f)
                        lineTo(4f, 14f)
                        close()
                    }
                }
                .build()

        return _more!!
    }
