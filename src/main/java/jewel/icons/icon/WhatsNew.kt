/*
 * Builds a filled five-pointed star once as the what's-new glyph. It caches the star and returns
 * it on every later read of Icon.WhatsNew.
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
 * Stays null until Icon.WhatsNew is first read, then keeps the built star.
 */
private var _whatsNew: ImageVector? = null

val Icon.WhatsNew: ImageVector
    get() {
        if (_whatsNew != null) {
            return _whatsNew!!
        }
        _whatsNew =
            Builder(
                    name = "WhatsNew",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        // Ten vertices alternate between outer points and inner corners. The outer
                        // points are (12, 2), (22, 9), (18.5, 21), (5.5, 21) and (2, 9); the inner
                        // corners are at y 9, 13.5 and 16.5. The star is symmetric about x 12.
                        moveTo(12f, 2f)
                        lineTo(14.5f, 9f)
                        lineTo(22f, 9f)
                        lineTo(16f, 13.5f)
                        lineTo(18.5f, 21f)
                        lineTo(12f, 16.5f)
                        lineTo(5.5f, 21f)
                        lineTo(8f, 13.5f)
                        lineTo(2f, 9f)
                        lineTo(9.5f, 9f)
                        close()
                    }
                }
                .build()

        return _whatsNew!!
    }
