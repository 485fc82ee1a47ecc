// Stands in for svgResource and loadSvgResource of the early Compose desktop API, which Compose 1.x removed:
// they hand on to painterResource and loadSvgPainter; an empty path gives an empty painter.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density
import java.io.InputStream

@Composable
fun svgResource(resourcePath: String): Painter =
    if (resourcePath.isEmpty()) ColorPainter(Color.Transparent) else painterResource(resourcePath)

fun loadSvgResource(inputStream: InputStream, density: Density): Painter = loadSvgPainter(inputStream, density)
