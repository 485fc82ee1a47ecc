/*
 * Builds a filled plus-shaped glyph once, caches it in a file-private field, and returns the same
 * ImageVector on every later read of Icon.Slack.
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
 * Null until the first read of Icon.Slack; afterwards it holds the built vector.
 */
private var _slack: ImageVector? = null

val Icon.Slack: ImageVector
    get() {
        if (_slack != null) {
            return _slack!!
        }
        _slack =
            Builder(
                    name = "Slack",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // Twelve corners trace a cross whose arms are each 6 wide (9 to 15). The
                        // arms reach from 3 to 21 on both axes. Both bars are centred on (12, 12),
                        // so the shape is symmetric along both axes.
                        moveTo(9f, 3f)
                        lineTo(15f, 3f)
                        lineTo(15f, 9f)
                        lineTo(21f, 9f)
                        lineTo(21f, 15f)
                        lineTo(15f, 15f)
                        lineTo(15f, 21f)
                        lineTo(9f, 21f)
                        lineTo(9f, 15f)
                        lineTo(3f, 15f)
                        lineTo(3f, 9f)
                        lineTo(9f, 9f)
                        close()
                    }
                }
                .build()

        return _slack!!
    }
