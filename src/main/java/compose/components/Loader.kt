/*
 * Shows a progress spinner with a caption to its right, centred vertically.
 */
package compose.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.ProgressIndicator
import jewel.unit

/**
 * A spinner followed by what is going on.
 */
@Composable
fun Loader(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ProgressIndicator()
        Text(text, Modifier.padding(start = 1.unit))
    }
}
