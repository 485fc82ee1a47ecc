/*
 * Builds a filled diamond once as the issue-tracker glyph and caches it in a file-private field
 * for later reads of Icon.IssueTracker.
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
 * Holds the diamond after the first read; nothing resets it.
 */
private var _issueTracker: ImageVector? = null

val Icon.IssueTracker: ImageVector
    get() {
        if (_issueTracker != null) {
            return _issueTracker!!
        }
        _issueTracker =
            Builder(
                    name = "IssueTracker",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                )
                .apply {
                    // A square rotated 45 degrees, centred on (12, 12), with each corner 10 units
                    // from the centre, touching x and y 2 and 22.
                    path(fill = SolidColor(Color(0xFF19191C))) {
                        moveTo(12f, 2f)
                        lineTo(22f, 12f)
                        lineTo(12f, 22f)
                        lineTo(2f, 12f)
                        close()
                    }
                }
                .build()

        return _issueTracker!!
    }
