/*
 * Wraps Label with one unit of padding on the side facing the neighbouring element.
 */
package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object PositionedLabels {
  
  @Composable
  fun left(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Label(text, enabled, modifier.padding(end = 1.unit))
  }
  
  /**
   * Start padding, for a label placed to the right of its control.
   */
  @Composable
  fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Label(text, enabled, modifier.padding(start = 1.unit))
  }
}
