/*
 * Builds the card at the top of an installed tool's page: name, version and build, icon, an
 * optional button that opens the tool's log file, and an optional What's new link. Three private
 * objects build the card's text on first access, each un-masking packed chars with its own key and
 * a mask that repeats every seven positions. The log button runs in a background coroutine and
 * falls back to a snackbar when no log file could be located.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.logsDirectory
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import compose.components.WhatsNewInToolLink
import compose.components.layout.CARD_ICON_SIZE
import compose.components.layout.Card
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Decodes the obfuscated string used for the icon description.
private object ToolCardIconStrings {
  /**
   * Computed once, on first access to this object, then reused for every card.
   */
  val suffix: String = decodeString(46, decodeChars(""))

  private fun decodeString(initialKey: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val key = when (i % 7) {
        0 -> 84
        1 -> 34
        2 -> 90
        3 -> 59
        4 -> 115
        5 -> 96
        else -> 60
      }
      // Each char is XORed with initialKey and a key chosen by index mod 7; index 8, for example,
      // uses the same key as index 1.
      chars[i] = (key xor (initialKey xor chars[i].toInt())).toChar()
    }
    return String(chars).intern()
  }

  private fun decodeChars(chars: String): CharArray {
    val result = chars.toCharArray()
    // Here only an exactly one-char input gets the extra XOR; the other two objects test size < 2.
    if (result.size == 1) {
      result[0] = (60 xor result[0].toInt()).toChar()
    }
    return result
  }
}

// Decodes the obfuscated strings of the card; each packed source holds chunks prefixed by their length.
private object ToolCardStrings {
  /**
   * Five slots filled in read order; slots the loop does not reach keep their initial value.
   */
  val strings: Array<String> = run {
    val result = Array(5) { "" }
    var index = 0
    var source = ""
    var length = "".length
    var chunkLength = 28
    // offset starts at -1 so the increment at the top of each pass skips the length char. For
    // example, with chunkLength 4, the first pass reads source[0..4), offset becomes 4, source[4]
    // gives the next length, and the next pass starts at 5.
    var offset = -1
    var initialKey = 92
    var secondSource = false
    while (source.isNotEmpty()) {
      offset++
      result[index++] = decodeString(initialKey, decodeChars(source.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < length) {
        chunkLength = source[offset].toInt()
        continue
      }
      // After the second source the loop stops; after the first, it reloads with the second
      // source's own first length and key.
      if (secondSource) {
        break
      }
      source = ""
      length = "".length
      chunkLength = 2
      offset = -1
      initialKey = 37
      secondSource = true
    }
    result
  }

  private fun decodeString(initialKey: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val key = when (i % 7) {
        0 -> 4
        1 -> 9
        2 -> 67
        3 -> 57
        4 -> 93
        5 -> 34
        else -> 16
      }
      chars[i] = (key xor (initialKey xor chars[i].toInt())).toChar()
    }
    return String(chars).intern()
  }

  private fun decodeChars(chars: String): CharArray {
    val result = chars.toCharArray()
    if (result.size < 2) {
      result[0] = (16 xor result[0].toInt()).toChar()
    }
    return result
  }
}

// Decodes the obfuscated strings of the settings button; the packed source holds chunks prefixed by their length.
private object ToolCardButtonStrings {
  /**
   * One source and a fixed key, unlike ToolCardStrings; the loop stops as soon as the offset
   * reaches the end of the source.
   */
  val strings: Array<String> = run {
    val result = Array(2) { "" }
    var index = 0
    val source = ""
    val length = "".length
    var chunkLength = 26
    var offset = -1
    while (source.isNotEmpty()) {
      offset++
      result[index++] = decodeString(19, decodeChars(source.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset >= length) {
        break
      }
      chunkLength = source[offset].toInt()
    }
    result
  }

  private fun decodeString(initialKey: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val key = when (i % 7) {
        0 -> 42
        1 -> 17
        2 -> 46
        3 -> 32
        4 -> 89
        5 -> 41
        else -> 99
      }
      chars[i] = (key xor (initialKey xor chars[i].toInt())).toChar()
    }
    return String(chars).intern()
  }

  private fun decodeChars(chars: String): CharArray {
    val result = chars.toCharArray()
    if (result.size < 2) {
      result[0] = (99 xor result[0].toInt()).toChar()
    }
    return result
  }
}

@Composable
fun ToolCard(model: ApplicationManagerModelLocalEntryModel) {
  val snackbarManager = LocalSnackbarManager.current
  val osIntegration = LocalOsIntegration.current
  val i18n = localI18n.current

  val feedItem = model.feedItem
  // versionAndBuild joins the version, ToolCardStrings.strings[3] and the build, closed by ')'.
  // The settings button exists only when the tool has IntelliJ settings; otherwise it is null.
  Card(
    name = feedItem.name,
    versionAndBuild = "${feedItem.version}${ToolCardStrings.strings[3]}${feedItem.build})",
    icon = {
      ImageFromDataUrl(
        feedItem.iconUrl, feedItem.name + ToolCardIconStrings.suffix,
        Modifier.size(CARD_ICON_SIZE)
      )
    },
    settingsButton = if (model.settingsModel.intellij != null) ({
      Button(i18n.tr(ToolCardButtonStrings.strings[1]), {
        GlobalScope.launch {
          val logsDir = model.logsDirectory
          // Only a true result from locateToolLogFile returns early. A null logs directory and a
          // false result both fall through to the snackbar.
          if (logsDir?.let { osIntegration.locateToolLogFile(it) } == true) {
            return@launch
          }

          snackbarManager.showSnackbar(SnackbarInfo.toolLogsNotFound(feedItem.name))
        }
      })
    }) else null,
    whatsNew = feedItem.whatsNew?.let {
      // The What's new link is built only when the feed item has a whatsNew value; otherwise
      // whatsNew is null.
      @Composable {
        WhatsNewInToolLink(model, EventSource.ToolSettings, true)
      }
    }
  )
}
