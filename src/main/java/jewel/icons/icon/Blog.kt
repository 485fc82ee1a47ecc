/*
 * Builds the Blog vector, a single filled rectangle on a 24 by 24 viewport, on its first read. It
 * keeps the vector in a file-level variable, so later reads return that same ImageVector without
 * building it again.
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
 * Holds null until Icon.Blog is first read, and the built vector after that.
 */
private var _blog: ImageVector? = null

val Icon.Blog: ImageVector
    get() {
        if (_blog != null) {
            return _blog!!
        }
        _blog =
            Builder(
                    name = "Blog",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The shape is one rectangle from (5,3) to (19,21), 14 units wide and 18
                        // tall.
                        moveTo(5f, 3f)
                        lineTo(19f, 3f)
                        lineTo(19f, 21f)
                        lineTo(5f, 21f)
                        close()
                    }
                }
                .build()

        return _blog!!
    }
