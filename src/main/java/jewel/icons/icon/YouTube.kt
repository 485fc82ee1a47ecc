/*
 * Builds a filled play triangle once on a 24-unit viewport. It caches the triangle for all later
 * reads of Icon.YouTube.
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
 * Set by the first read of Icon.YouTube and reused after that.
 */
private var _youTube: ImageVector? = null

val Icon.YouTube: ImageVector
    get() {
        if (_youTube != null) {
            return _youTube!!
        }
        _youTube =
            Builder(
                    name = "YouTube",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // A triangle with its left edge at x 6, from y 4 to 20, and its tip at
                        // (20, 12), pointing right.
                        moveTo(6f, 4f)
                        lineTo(20f, 12f)
                        lineTo(6f, 20f)
                        close()
                    }
                }
                .build()

        return _youTube!!
    }
