/*
 * Builds the Clear vector, one filled path on a 24 by 24 viewport, on its first read. It keeps the
 * vector in a file-level cache, so every later read returns the same ImageVector.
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
 * Holds null until Icon.Clear is first read, and the built vector after that.
 */
private var _clear: ImageVector? = null

val Icon.Clear: ImageVector
    get() {
        if (_clear != null) {
            return _clear!!
        }
        _clear =
            Builder(
                    name = "Clear",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // The twelve points trace an X. Its inner corners (12,10), (14,12),
                        // (12,14) and (10,12) form a small diamond at the centre. Each arm ends in
                        // a flat tip about 2.8 units wide, such as the one from (18,4) to (20,6).
                        moveTo(6f, 4f)
                        lineTo(12f, 10f)
                        lineTo(18f, 4f)
                        lineTo(20f, 6f)
                        lineTo(14f, 12f)
                        lineTo(20f, 18f)
                        lineTo(18f, 20f)
                        lineTo(12f, 14f)
                        lineTo(6f, 20f)
                        lineTo(4f, 18f)
                        lineTo(10f, 12f)
                        lineTo(4f, 6f)
                        close()
                    }
                }
                .build()

        return _clear!!
    }
