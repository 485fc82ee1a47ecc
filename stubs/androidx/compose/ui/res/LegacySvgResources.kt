// Stands in for svgResource and loadSvgResource of the early Compose desktop API, which Compose 1.x removed:
// they hand on to painterResource and loadSvgPainter; an empty (hidden) path gives the placeholder for missing art.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density
import java.io.InputStream

// One grey disc: it shows on the dark header and on light and dark cards alike
private object MissingArt : Painter() {
    override val intrinsicSize = Size(24f, 24f)
    override fun DrawScope.onDraw() = drawCircle(Color.Gray)
}

@Composable
fun svgResource(resourcePath: String): Painter =
    if (resourcePath.isEmpty()) MissingArt else painterResource(resourcePath)

fun loadSvgResource(inputStream: InputStream, density: Density): Painter = loadSvgPainter(inputStream, density)
