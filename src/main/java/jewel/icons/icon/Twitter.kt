/*
 * Builds a filled parallelogram once on a 24-unit viewport and caches it for later reads of
 * Icon.Twitter.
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
 * Set by the first read of Icon.Twitter and returned as is afterwards.
 */
private var _twitter: ImageVector? = null

val Icon.Twitter: ImageVector
    get() {
        if (_twitter != null) {
            return _twitter!!
        }
        _twitter =
            Builder(
                    name = "Twitter",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The top edge runs x 8 to 22 at y 5 and the bottom edge x 2 to 16 at y
                        // 19. Both are 14 long, and the bottom is shifted left by 6.
                        moveTo(8f, 5f)
                        lineTo(22f, 5f)
                        lineTo(16f, 19f)
                        lineTo(2f, 19f)
                        close()
                    }
                }
                .build()

        return _twitter!!
    }
