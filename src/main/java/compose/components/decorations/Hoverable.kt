package compose.components.decorations

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerMoveFilter
import kotlinx.coroutines.launch

import unnamed.HOVER_BACKGROUND

/**
 * Configures the component to respond to pointer events, changing its background color,
 * typically used to highlight the component when hovered.
 *
 * @param state The mutable state indicating whether the pointer is
 * currently over the component.
 * @param color The background color used while the component is not highlighted.
 * @param enabled Controls whether the hover background is shown.
 * @return A [Modifier] that modifies the pointer interactions.
 */
@Composable
fun Modifier.hoverable(
    state: MutableState<Boolean> = remember { mutableStateOf(false) },
    color: Color = Color.Transparent,
    enabled: Boolean = true,
): Modifier {
    val pointerMoveModifier = this.pointerMoveFilter(
        onExit = { state.value = false; false },
        onEnter = { state.value = true; false }
    )

    val backgroundColor: Color = if (state.value && enabled) HOVER_BACKGROUND.current() else color

    return pointerMoveModifier.background(backgroundColor)
}

/**
 * Emits a press interaction to [source] while the pointer is over the component,
 * so that its indication is shown on hover.
 */
@Composable
fun Modifier.hoverIndication(
    source: MutableInteractionSource,
    enabled: Boolean,
): Modifier {
    return this.composed {
        if (enabled) {
            val scope = rememberCoroutineScope()
            val hoverInteraction = remember { mutableStateOf<PressInteraction.Press?>(null) }

            DisposableEffect(source) {
                onDispose {
                    hoverInteraction.value?.let { press ->
                        source.tryEmit(PressInteraction.Cancel(press))
                        hoverInteraction.value = null
                    }
                }
            }

            Modifier.pointerMoveFilter(
                onExit = {
                    hoverInteraction.value?.let {
                        hoverInteraction.value = null
                        scope.launch {
                            source.emit(PressInteraction.Release(it))
                        }
                    }
                    false
                },
                onEnter = {
                    val press = PressInteraction.Press(Offset.Unspecified)
                    hoverInteraction.value = press
                    scope.launch {
                        source.emit(press)
                    }
                    false
                }
            )
        } else {
            this
        }
    }
}
