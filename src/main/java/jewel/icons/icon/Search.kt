/*
 * Builds a magnifier glyph once, a filled disc with a diagonal handle, on a 24-unit viewport. It
 * caches the result for all later reads of Icon.Search.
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
 * Null until Icon.Search is first read; later reads return this instance.
 */
private var _search: ImageVector? = null

val Icon.Search: ImageVector
    get() {
        if (_search != null) {
            return _search!!
        }
        _search =
            Builder(
                    name = "Search",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(3f, 10f)
                        // Two half-circle arcs of radius 7, from (3, 10) to (17, 10) and back,
                        // make a full circle centred on (10, 10). Under the default fill this is a
                        // solid disc, not a ring.
                        arcTo(7f, 7f, 0f, true, true, 17f, 10f)
                        arcTo(7f, 7f, 0f, true, true, 3f, 10f)
                        // The handle begins at (15, 14), about 6.4 from the disc centre, so it
                        // starts inside the disc and overlaps it. It runs to (21, 20), and the
                        // 1-unit offsets at each end give a bar about 1.41 wide.
                        moveTo(15f, 14f)
                        lineTo(21f, 20f)
                        lineTo(20f, 21f)
                        lineTo(14f, 15f)
                        close()
                    }
                }
                .build()

        return _search!!
    }
