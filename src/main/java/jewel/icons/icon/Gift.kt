/*
 * Builds the gift shape once as a filled 24 by 24 dp vector, caches it in a file-private field,
 * and returns the cached instance on later reads of Icon.Gift.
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
 * Written by the first read of Icon.Gift; later reads return it without rebuilding.
 */
private var _gift: ImageVector? = null

val Icon.Gift: ImageVector
    get() {
        if (_gift != null) {
            return _gift!!
        }
        _gift =
            Builder(
                    name = "Gift",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // Five-sided outline: a peaked top from (4, 8) up to (12, 4) and down to (20,
                    // 8), over a 16 by 12 box down to y 20.
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(4f, 8f)
                        lineTo(12f, 4f)
                        lineTo(20f, 8f)
                        lineTo(20f, 20f)
                        lineTo(4f, 20f)
                        close()
                    }
                }
                .build()

        return _gift!!
    }
