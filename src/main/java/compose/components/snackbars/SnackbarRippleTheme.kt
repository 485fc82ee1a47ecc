/*
 * Shows a snackbar's message, an action button when the data has an action label, and a close icon
 * button. The whole snackbar is wrapped in a provider that swaps in SnackbarRippleTheme, so both
 * buttons take their press ripples from it. Background and text colours are read through
 * SNACKBAR_BACKGROUND and SNACKBAR_TEXT_COLOR at composition time.
 */
package compose.components.snackbars

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Snackbar
import androidx.compose.material.SnackbarData
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import unnamed.SNACKBAR_BACKGROUND
import unnamed.SNACKBAR_TEXT_COLOR

// Ripple values are computed for the opposite of the current theme's lightness.
private class SnackbarRippleTheme : RippleTheme {
    /**
     * The ripple colour is derived from the current content colour inside the snackbar, not from
     * the app's primary colour.
     */
    @Composable
    override fun defaultColor(): Color = RippleTheme.defaultRippleColor(LocalContentColor.current, !MaterialTheme.colors.isLight)
    /**
     * The alpha uses the same inverted lightness flag as defaultColor, so colour and opacity stay
     * consistent.
     */
    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleTheme.defaultRippleAlpha(LocalContentColor.current, !MaterialTheme.colors.isLight)
}

/**
 * A snackbar with its message, its action (if any) and a control that dismisses it.
 */
@Composable
fun DismissableSnackbar(data: SnackbarData) {
    // The provider scope encloses the Snackbar, so every ripple inside it, including the action
    // and close buttons, uses this theme.
    CompositionLocalProvider(LocalRippleTheme provides SnackbarRippleTheme()) {
        Snackbar(
            backgroundColor = SNACKBAR_BACKGROUND.current(),
            contentColor = SNACKBAR_TEXT_COLOR.current(),
            action = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When actionLabel is null, no action button is composed and the row holds
                    // only the close icon.
                    data.actionLabel?.let { label ->
                        TextButton(onClick = data::performAction) { Text(label, color = SNACKBAR_TEXT_COLOR.current()) }
                    }
                    // Calls dismiss rather than performAction, so closing is reported as a
                    // dismissal; "Dismiss" is the icon's accessibility description.
                    IconButton(onClick = data::dismiss) { Icon(Icons.Filled.Close, "Dismiss") }
                }
            }
        ) {
            // No explicit colour is given, so the message uses the snackbar's contentColor.
            Text(data.message)
        }
    }
}
