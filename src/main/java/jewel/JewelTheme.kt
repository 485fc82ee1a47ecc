/*
 * Defines a light and a dark Material palette and one typography. JewelTheme applies one palette
 * with that typography around its content. It also sets LocalContentColor to the palette's
 * onSurface, so text and icons that read the content colour follow the theme without being told.
 * Button and other components read these colours through MaterialTheme.colors.
 */
package jewel

import androidx.compose.material.Colors
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * primary and secondary are the same colour. background and surface share one colour, and so do
 * onBackground and onSurface, so content looks alike on either.
 */
val lightTheme: Colors = lightColors(
    primary = Color(0xFF167DFF),
    primaryVariant = Color(0xFF1264CC),
    secondary = Color(0xFF167DFF),
    background = Color.White,
    surface = Color.White,
    error = Color(0xFFE55765),
    onError = Color(0xFFE55765),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFF19191C),
    onSurface = Color(0xFF19191C),
)

/**
 * The dark palette keeps the same pairings as the light one, so switching darkMode changes values
 * but never which roles match.
 */
val darkTheme: Colors = darkColors(
    primary = Color(0xFF4D9FFF),
    primaryVariant = Color(0xFF7CBAF7),
    secondary = Color(0xFF4D9FFF),
    background = Color(0xFF1E1F22),
    surface = Color(0xFF1E1F22),
    error = Color(0xFFFF6F7C),
    onError = Color(0xFFFF6F7C),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFFDFE1E5),
    onSurface = Color(0xFFDFE1E5),
)

/**
 * Button text has the same size as body1. Styles not listed here keep Typography's defaults.
 */
private val typography = Typography(
    h1 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    h2 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    body1 = TextStyle(fontSize = 13.sp),
    body2 = TextStyle(fontSize = 12.sp),
    button = TextStyle(fontSize = 13.sp),
    caption = TextStyle(fontSize = 11.sp),
)

/**
 * The app's Material theme, in its light or dark palette.
 */
@Composable
fun JewelTheme(darkMode: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (darkMode) darkTheme else lightTheme,
        typography = typography,
    ) {
        // This is provided inside MaterialTheme, so MaterialTheme.colors already gives the chosen
        // palette here rather than any enclosing theme's.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onSurface, content = content)
    }
}
