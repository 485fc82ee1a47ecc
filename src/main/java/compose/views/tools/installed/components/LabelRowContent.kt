/*
 * Shows one label in a row, with its text taken from the third entry that decodeResourceKeys
 * builds from the companion's values at class load.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label
import org.xnap.commons.i18n.I18n

class LabelRowContent(
  private val i18n: I18n,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Label(i18n.tr(resourceKeys[2]))
  }

  companion object {
    val resourceKeys = decodeResourceKeys("", 39, 88, 0x6c, intArrayOf(12, 51, 58, 24, 52, 39, 108))
  }
}
