package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object PositionedLabels {
  
  @Composable
  fun left(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Label(text, enabled, modifier.padding(end = getUnit(1)))
  }
  
  @Composable
  fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Label(text, enabled, modifier.padding(start = getUnit(1)))
  }
}
