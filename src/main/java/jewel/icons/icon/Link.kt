/*
 * Builds the link glyph once, a filled eight-sided lozenge wider than it is tall. It caches the
 * result and returns the same ImageVector on every later read of Icon.Link.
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
 * Null until the first read of Icon.Link; afterwards it holds the built vector.
 */
private var _link: ImageVector? = null

val Icon.Link: ImageVector
    get() {
        if (_link != null) {
            return _link!!
        }
        _link =
            Builder(
                    name = "Link",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The shape spans x 2 to 22 and y 7 to 17. The flat top and bottom run
                        // from x 8 to 16, and the sides slope out to vertical ends from y 10 to
                        // 14.
                        moveTo(2f, 10f)
                        lineTo(8f, 7f)
                        lineTo(16f, 7f)
                        lineTo(22f, 10f)
                        lineTo(22f, 14f)
                        lineTo(16f, 17f)
                        lineTo(8f, 17f)
                        lineTo(2f, 14f)
                        close()
                    }
                }
                .build()

        return _link!!
    }
