/*
 * Builds a filled warning triangle once, caches it, and returns the same ImageVector on every
 * later read of the lowercase Icon.warning extension.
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
 * Null until the first read; then it holds the only Warning vector built.
 */
private var _warning: ImageVector? = null

val Icon.warning: ImageVector
    get() {
        if (_warning != null) {
            return _warning!!
        }
        _warning =
            Builder(
                    name = "Warning",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // Apex at (12, 2) over a base from x 1 to 23 at y 21, so the triangle is
                        // 22 wide and 19 tall.
                        moveTo(12f, 2f)
                        lineTo(23f, 21f)
                        lineTo(1f, 21f)
                        close()
                    }
                }
                .build()

        return _warning!!
    }
