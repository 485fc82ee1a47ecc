package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Extends the usual [Color] objects with the ability to use different colors depending on the current theme.
 *
 * @param light The light color variant
 * @param dark The dark color variant
 */
class FeatureColor(val light: Color, val dark: Color) {
	/**
	 * Returns the color based the current theme, light or dark
	 */
	@Composable
	fun current(): Color = if (MaterialTheme.colors.isLight) {
		light
	} else {
		dark
	}
}
