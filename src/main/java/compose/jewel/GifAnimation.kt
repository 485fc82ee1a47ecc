/*
 * Plays an animated image by decoding every frame of the codec into bitmaps, then cycling a frame
 * index in a coroutine, using each frame's own delay. The frames, delays, index and loop are all
 * keyed on codec, so a new codec restarts from frame 0.
 */
package compose.jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec

/**
 * Plays the frames of an animated image [codec] in a loop, scaled by [scaleX] and [scaleY].
 */
@Composable
fun GifAnimation(codec: Codec, scaleX: Float, scaleY: Float) {
    val frames = remember(codec) {
        // At least one frame is produced, so a still image still yields a bitmap to draw.
        List(codec.frameCount.coerceAtLeast(1)) { frame ->
            Bitmap().apply {
                allocPixels(codec.imageInfo)
                codec.readPixels(this, frame)
            }.asComposeImageBitmap()
        }
    }
    // Delays below 20 ms are raised to 20. A frame with no timing entry falls back to 100 ms in
    // the loop.
    val durations = remember(codec) { codec.framesInfo.map { it.duration.coerceAtLeast(20).toLong() } }
    var current by remember(codec) { mutableStateOf(0) }
    LaunchedEffect(codec) {
        // A one-frame image never enters the loop, so a still image costs no coroutine work.
        while (frames.size > 1) {
            delay(durations.getOrElse(current) { 100L })
            current = (current + 1) % frames.size
        }
    }
    // The size is the pixel dimensions times each scale, taken as dp. FillBounds stretches to it
    // even when the two scales differ.
    Image(
        frames[current],
        contentDescription = null,
        modifier = Modifier.size((codec.width * scaleX).dp, (codec.height * scaleY).dp),
        contentScale = ContentScale.FillBounds,
    )
}
