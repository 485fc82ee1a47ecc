// Stands in for AppWindow, AppFrame and AppManager of the early Compose desktop API, which Compose 1.x removed:
// an AppWindow wraps a ComposeWindow, AppManager keeps the open ones.
package androidx.compose.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.LocalLegacyWindowScope
import java.awt.image.BufferedImage

class Keyboard {
    var onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = null
    var onKeyEvent: ((KeyEvent) -> Boolean)? = null
}

open class AppFrame(val window: ComposeWindow) {
    fun setLocation(x: Int, y: Int) = window.setLocation(x, y)

    fun setSize(width: Int, height: Int) = window.setSize(width, height)

    fun close() {
        window.dispose()
        AppManager.remove(this)
    }
}

class AppWindow(
    title: String,
    size: IntSize,
    location: IntOffset,
    centered: Boolean,
    icon: BufferedImage?,
    undecorated: Boolean,
    resizable: Boolean
) : AppFrame(ComposeWindow()) {
    val keyboard = Keyboard()

    init {
        window.title = title
        window.iconImage = icon
        window.isUndecorated = undecorated
        window.isResizable = resizable
        window.setSize(size.width, size.height)
        if (centered) window.setLocationRelativeTo(null) else window.setLocation(location.x, location.y)
        AppManager.windows += this
    }

    fun show(content: @Composable () -> Unit) {
        window.setContent(
            onPreviewKeyEvent = { keyboard.onPreviewKeyEvent?.invoke(it) ?: false },
            onKeyEvent = { keyboard.onKeyEvent?.invoke(it) ?: false }
        ) {
            CompositionLocalProvider(LocalLegacyWindowScope provides this) { content() }
        }
        window.isVisible = true
    }
}

object AppManager {
    val windows = mutableListOf<AppFrame>()
    private var onWindowsEmpty: (() -> Unit)? = null

    /**
     * onAppExit is never run here, unlike the early Compose desktop AppManager, which ran it when
     * the application exited.
     */
    fun setEvents(onAppStart: (() -> Unit)?, onAppExit: (() -> Unit)?, onWindowsEmpty: (() -> Unit)?) {
        onAppStart?.invoke()
        this.onWindowsEmpty = onWindowsEmpty
    }

    internal fun remove(frame: AppFrame) {
        if (windows.remove(frame) && windows.isEmpty()) onWindowsEmpty?.invoke()
    }
}
