/*
 * Builds the feedback speech bubble once: a filled 18 by 12 rectangle with a tail at its lower
 * left. It caches the result and returns it on every later read of Icon.Feedback.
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
 * Null until the getter first runs; afterwards it holds the only Feedback vector that is ever
 * built.
 */
private var _feedback: ImageVector? = null

val Icon.Feedback: ImageVector
    get() {
        if (_feedback != null) {
            return _feedback!!
        }
        _feedback =
            Builder(
                    name = "Feedback",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // Outline: a box from (3, 4) to (21, 16). The bottom edge breaks at x 10 and
                    // runs down to the tail tip (5, 21), then back up to (5, 16). This leaves a
                    // 2-unit stub to x 3.
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(3f, 4f)
                        lineTo(21f, 4f)
                        lineTo(21f, 16f)
                        lineTo(10f, 16f)
                        lineTo(5f, 21f)
                        lineTo(5f, 16f)
                        lineTo(3f, 16f)
                        close()
                    }
                }
                .build()

        return _feedback!!
    }
