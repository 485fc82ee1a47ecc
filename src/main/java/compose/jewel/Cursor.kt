/*
 * Lets any element change the window's mouse cursor on hover. Each use of the modifier draws a
 * unique token from a process-wide counter and passes it with every set and revert, so the window
 * can tell whose cursor to undo. The disposable effect also reverts it when the element leaves
 * composition, even while hovered.
 */
package compose.jewel

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerMoveFilter
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import java.util.concurrent.atomic.AtomicInteger

/**
 * A mouse cursor of the window; [type] is the AWT predefined cursor id.
 */
enum class Cursor(val type: Int) {
    Text(java.awt.Cursor.TEXT_CURSOR),
    Hand(java.awt.Cursor.HAND_CURSOR),
}

private val cursorTokens = AtomicInteger(0)

/**
 * Shows [cursor] while the pointer is over the element; each element reverts only its own cursor.
 */
fun Modifier.cursor(cursor: Cursor): Modifier = composed {
    val window = LocalApplicationWindow.current
    // remember keeps the token fixed across recompositions of this element.
    val token = remember { cursorTokens.incrementAndGet() }
    DisposableEffect(window, token) {
        onDispose { window.revertCursor(token) }
    }
    // Both handlers return false, leaving the move events unconsumed for other handlers.
    pointerMoveFilter(
        onEnter = { window.setCursor(cursor, token); false },
        onExit = { window.revertCursor(token); false },
    )
}
