/*
 * Supplies a Compose Indication that draws no interaction feedback.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable

object NoIndication : Indication {
  /**
   * Ignores the source and returns one shared instance, so nothing is remembered per component.
   */
  @Composable
  override fun rememberUpdatedInstance(source: InteractionSource):
      IndicationInstance = NoIndicationInstance
}
