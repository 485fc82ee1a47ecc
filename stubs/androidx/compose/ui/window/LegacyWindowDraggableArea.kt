// Stands in for the WindowDraggableArea of the early Compose desktop API, which needed no window scope:
// drags the window that the AppWindow stub shows, else it is a plain Box.
package androidx.compose.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.foundation.window.WindowDraggableArea as ScopedWindowDraggableArea

val LocalLegacyWindowScope = staticCompositionLocalOf<FrameWindowScope?> { null }

@Composable
fun WindowDraggableArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scope = LocalLegacyWindowScope.current
    if (scope != null) scope.ScopedWindowDraggableArea(modifier, content) else Box(modifier) { content() }
}
