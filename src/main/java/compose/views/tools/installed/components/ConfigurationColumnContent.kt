/*
 * Renders a column with a description line and a link that, when clicked, records a mouse-driven
 * open event for VM options and then opens the user VM options file for the tool's application
 * type and channel. Both texts come from companion arrays built once at class load by
 * decodeResourceKeys, which splits packed text into entries and XOR-decodes each through
 * decodeKey.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import compose.components.form.DescriptionEntry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

class ConfigurationColumnContent(
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val applicationManager: ApplicationManager,
  private val tool: ApplicationManagerModelLocalEntryModel,
  private val osIntegration: OSIntegrationManager,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    DescriptionEntry(i18n.tr(resourceKeys[0]))
    DescriptionEntry {
      LinkButton(i18n.tr(linkResourceKeys[2]), onClick = {
        statisticsManager.event(Counters.UI.VMOptions, EventAction.Open + EventGenerator.Mouse)
        GlobalScope.launch {
          // Runs in a coroutine after the event is recorded, so the click is counted even if
          // opening the file fails.
          applicationManager.openUserVmOptionsFile(tool.feedItem.applicationType, tool.channelId, osIntegration)
        }
      })
    }
  }

  companion object {
    val resourceKeys = decodeResourceKeys("", 51, 97, 0x6f, intArrayOf(64, 33, 24, 108, 83, 90, 111))
    val linkResourceKeys = decodeResourceKeys("", 16, 70, 0x7e, intArrayOf(92, 64, 37, 29, 36, 123, 126))
  }
}

// The packed text holds three XOR-encoded entries; every entry after the first is preceded by its length character.
internal fun decodeResourceKeys(
  packed: String,
  firstLength: Int,
  key: Int,
  singleCharMask: Int,
  masks: IntArray,
): Array<String?> {
  // Exactly three slots, each starting as an empty string, so any slot not reached stays empty and
  // a fourth entry would overflow the array.
  val keys = Array<String?>(3) { "" }
  var count = 0
  var length = firstLength
  var start = -1
  while (packed.isNotEmpty()) {
    // Starting at -1 puts the first entry at index 0; for later entries this step skips the length
    // character, so with firstLength 3 and a length code of 2 at index 3, entries span 0..3 and
    // 4..6.
    start++
    keys[count++] = decodeKey(packed.substring(start, start + length).toCharArray(), key, singleCharMask, masks)
    start += length
    if (start >= packed.length) {
      break
    }
    length = packed[start].code
  }
  return keys
}

private fun decodeKey(chars: CharArray, key: Int, singleCharMask: Int, masks: IntArray): String {
  // A one-character entry gets an extra XOR with singleCharMask before the general pass.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor singleCharMask).toChar()
  }
  for (i in chars.indices) {
    // The per-character key cycles through the first seven masks, so masks needs at least seven
    // values.
    chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
  }
  return String(chars).intern()
}
