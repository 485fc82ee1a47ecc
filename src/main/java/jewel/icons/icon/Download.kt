/*
 * Builds the download arrow once as a 24 by 24 dp vector on a 24-unit viewport. It keeps the
 * result in a file-private field and returns that same ImageVector on every later read of
 * Icon.Download.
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
 * Null until the first read; nothing in this file resets it, so the first built vector is the one
 * every caller gets.
 */
private var _download: ImageVector? = null

val Icon.Download: ImageVector
    get() {
        if (_download != null) {
            return _download!!
        }
        _download =
            Builder(
                    name = "Download",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // One filled polygon: a shaft from x 10 to 14, running from y 3 to 11, then a
                    // head that widens to x 5 and 19 and meets at the tip (12, 20).
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(10f, 3f)
                        lineTo(14f, 3f)
                        lineTo(14f, 11f)
                        lineTo(19f, 11f)
                        lineTo(12f, 20f)
                        lineTo(5f, 11f)
                        lineTo(10f, 11f)
                        close()
                    }
                }
                .build()

        return _download!!
    }
