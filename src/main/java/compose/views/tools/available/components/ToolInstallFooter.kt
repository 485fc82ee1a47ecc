/*
 * Renders a fixed-height footer for an available tool that shows either an install button or an
 * install progress indicator. It reads the application manager's state from composition locals and
 * looks up the entry for this model and build. That entry's progress decides which of the two
 * views fades in. A click starts the install in a global coroutine, and the button text comes from
 * a private object that builds its strings with XOR masks.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localApplicationManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.i18n.tra
import compose.components.decorations.FadeInOut
import compose.views.tools.components.InstallProgress
import jewel.Button
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun ToolInstallFooter(
  model: ApplicationManagerModelRemoteEntryModel,
  item: ApplicationManagerModelRemoteFeedItem = model.feedItem,
  displayVersion: Boolean = true,
  onInstallEvent: () -> Unit = { },
) {
  val applicationManager = localApplicationManager.current
  val i18n = localI18n.current
  val content by applicationManager.state.collectAsState()
  // sameVersion is the state entry matched to this model and build, and a non-null progress on it
  // marks an install under way.
  val sameVersion = content.matchLocalEntry(model, item.build)
  val progress = sameVersion?.progress
  val isInProgress = progress != null
  // The value is keyed only on progress, so it is recomputed when progress changes (for example
  // when it becomes null after an install) but not when installedBuilds alone changes.
  val isInstalled = remember(progress) {
    mutableStateOf(!isInProgress && model.installedBuilds
      .contains(item.build))
  }
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(3.5.unit),
    contentAlignment = Alignment.CenterStart
  ) {
    // The button shows only when the build is neither installing nor installed, so an installed
    // build leaves the box empty.
    FadeInOut(
      visible = !isInProgress && !isInstalled.value,
    ) {
      // The branch tests model.feedItem, not the item parameter, and picks one of four labels.
      // With displayVersion, nameAndVersion is passed under the key at index 3 (online) or 0
      // (offline).
      val text = if (model.feedItem.item.online) {
        if (displayVersion) {
          i18n.tra(ToolInstallFooterDecrypto.strings[2], Pair(ToolInstallFooterDecrypto.strings[3], item.nameAndVersion))
        }
        else {
          i18n.tr(ToolInstallFooterDecrypto.strings[4])
        }
      }
      else if (displayVersion) {
        i18n.tra(ToolInstallFooterDecrypto.strings[6], Pair(ToolInstallFooterDecrypto.strings[0], item.nameAndVersion))
      }
      else {
        i18n.tr(ToolInstallFooterDecrypto.strings[5])
      }
      Button(
        text = text,
        onClick = {
          GlobalScope.launch {
            applicationManager.installApplication(item.applicationType, item.build)
          }
          onInstallEvent()
        },
        isDefault = true,
      )
    }
    FadeInOut(
      visible = isInProgress
    ) {
      // The null check is needed because progress can already be null while this view fades out.
      progress?.let {
        InstallProgress(
          progress = it
        )
      }
    }
  }
}

/**
 * Holds the footer's texts, which are stored encoded in two blobs and decoded on first use.
 */
private object ToolInstallFooterDecrypto {
  /**
   * The array is built once, on the first access to the object.
   */
  val strings: Array<String> = decodeAll()

  private fun decodeAll(): Array<String> {
    val result = Array<String?>(8) { "" }
    var count = 0
    var data = ""
    var key = 54
    var chunk = 7
    var pos = -1
    var secondBlob = false
    while (data.isNotEmpty()) {
      // pos starts at -1, so the first entry begins at 0. Later entries skip the length char: with
      // a chunk of 7, chars 0–6 are read, char 7 gives the next length, and reading resumes at 8.
      pos++
      result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
      pos += chunk
      if (pos < data.length) {
        // each following entry is prefixed by its length
        chunk = data[pos].code
        continue
      }
      // After the first blob runs out, the loop switches to the second blob with its own key and
      // first length, and it stops when that one ends.
      if (secondBlob) {
        break
      }
      data = ""
      key = 106
      chunk = 19
      pos = -1
      secondBlob = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  private fun prepare(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // Single-char entries get an extra XOR with 0x3a before the main decode.
      chars[0] = (chars[0].code xor 0x3a).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask cycles every seven positions, so index 8 uses the same mask as index 1, which is
      // 92.
      val mask = when (index % 7) {
        0 -> 31
        1 -> 92
        2 -> 118
        3 -> 39
        4 -> 102
        5 -> 38
        else -> 58
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled instance for equal strings.
    return String(chars).intern()
  }
}
