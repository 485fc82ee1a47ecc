/*
 * Builds a filled house silhouette once on a 24-unit viewport and caches it, so every read of
 * Icon.Home after the first returns the same ImageVector.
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
 * Stays null until the first read of Icon.Home, then keeps the built vector.
 */
private var _home: ImageVector? = null

val Icon.Home: ImageVector
    get() {
        if (_home != null) {
            return _home!!
        }
        _home =
            Builder(
                    name = "Home",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // Roof peak at (12, 3), with eaves out to x 3 and 21 at y 11. The walls are
                    // narrower, x 6 to 18, and run down to the base at y 21.
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(12f, 3f)
                        lineTo(21f, 11f)
                        lineTo(18f, 11f)
                        lineTo(18f, 21f)
                        lineTo(6f, 21f)
                        lineTo(6f, 11f)
                        lineTo(3f, 11f)
                        close()
                    }
                }
                .build()

        return _home!!
    }
