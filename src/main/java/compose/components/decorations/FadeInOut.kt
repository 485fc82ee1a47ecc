/*
 * Gives the app one fade timing. A 200 ms tween feeds the shared enter and exit transitions, and
 * FadeInOut hands both to AnimatedVisibility so every show and hide animates the same way. Small
 * decoration helpers sit alongside: dimmed secondary text, and dropping keyboard focus when bare
 * space is tapped.
 */
package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import unnamed.SECONDARY_TEXT_COLOR

/**
 * The animation spec every transition of the app shares.
 */
fun <T> defaultTween(): TweenSpec<T> = tween(durationMillis = 200)

/**
 * Built once at load. Because defaultTween is generic, each call returns a fresh spec, here typed
 * for the Float alpha that fadeIn and fadeOut animate.
 */
val defaultEnterTransition: EnterTransition = fadeIn(defaultTween())

val defaultExitTransition: ExitTransition = fadeOut(defaultTween())

/**
 * Shows [content] while [visible], fading it in and out.
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    AnimatedVisibility(visible, modifier, defaultEnterTransition, defaultExitTransition, content = content)
}

/**
 * Text in the secondary (dimmed) colour.
 */
@Composable
fun SecondaryText(text: String, modifier: Modifier = Modifier) {
    // The colour is read from SECONDARY_TEXT_COLOR during composition, so a theme change recolours
    // the text on the next recomposition.
    Text(text, modifier, color = SECONDARY_TEXT_COLOR.current(), style = MaterialTheme.typography.body2)
}

/**
 * A click on the element itself (not on a control inside it) takes the focus away from inputs.
 */
fun Modifier.focusableOnClick(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    // Keyed on focusManager, so the tap detector restarts if that instance changes. Taps consumed
    // by an inner control never reach this detector.
    pointerInput(focusManager) {
        detectTapGestures { focusManager.clearFocus() }
    }
}
