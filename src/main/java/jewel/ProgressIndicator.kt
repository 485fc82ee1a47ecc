/*
 * Shows a Material circular progress indicator held at two units square.
 */
package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Applying the required size before the caller's modifier keeps the indicator at two units.
 */
@Composable
fun ProgressIndicator(
    progress: Float? = null,
    modifier: Modifier = Modifier
) =
  Modifier
      .requiredSize(2.unit)
      .then(modifier)
      .let {
        val stroke = 0.25.unit
        // Null selects the indeterminate spinner; otherwise a determinate arc.
        if (progress == null) {
          CircularProgressIndicator(
              modifier = it,
              strokeWidth = stroke
          )
        } else
          CircularProgressIndicator(
              progress = progress,
              modifier = it,
              strokeWidth = stroke
          )
      }
