/*
 * Builds the settings glyph once as a filled eight-sided shape. It caches the shape in a
 * file-private field and returns it on later reads of Icon.Settings.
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
 * Written by the first read of Icon.Settings and never cleared.
 */
private var _settings: ImageVector? = null

val Icon.Settings: ImageVector
    get() {
        if (_settings != null) {
            return _settings!!
        }
        _settings =
            Builder(
                    name = "Settings",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The octagon fills x and y 2 to 22. Its flat edges are 6 long (9 to 15),
                        // and its corner cuts each span 7 units on both axes, so the diagonal
                        // edges are about 9.9 long and the shape is not regular.
                        moveTo(9f, 2f)
                        lineTo(15f, 2f)
                        lineTo(22f, 9f)
                        lineTo(22f, 15f)
                        lineTo(15f, 22f)
                        lineTo(9f, 22f)
                        lineTo(2f, 15f)
                        lineTo(2f, 9f)
                        close()
                    }
                }
                .build()

        return _settings!!
    }
