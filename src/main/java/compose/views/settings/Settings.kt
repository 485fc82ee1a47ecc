/*
 * Builds a settings screen: a header with a requirements link and a note, above a SettingsBody
 * that receives all the state. Settings derives focus and expansion flags from the optional scroll
 * target, reads the navigator, statistics and i18n from composition locals, and passes them down.
 * Header texts come from the SettingsBodyStrings table, which its object initializer fills on
 * first access by XOR-decoding chunks.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager

import components.layout.View

import compose.components.Link
import compose.components.POSITIONS
import compose.navigation.Navigator

import jewel.unit

import navigation.Screen
import navigation.localNavigator

import org.xnap.commons.i18n.I18n

@Composable
fun Settings(updates: UpdateInfo, scrollToField: Fields? = null) {
  // Starts true only when a scroll target is given; SettingsBody receives the state holder, so it
  // can change it.
  val didInit = remember { mutableStateOf(scrollToField != null) }

  // rememberSaveable keeps the chosen tab across recreation of the screen.
  val selectedTab = rememberSaveable(init = SelectedTabInitializer)

  val isShellScriptsFocused = scrollToField == Fields.ShellScripts
  // With ShellScripts as the target, this section starts expanded no matter what was saved.
  val shellScriptsExpanded = initExpandedDependingOnExpandCondition(isShellScriptsFocused)

  val isProxyFocused = scrollToField == Fields.Proxy
  val proxyExpanded = initExpandedDependingOnExpandCondition(isProxyFocused)

  val navigator: Navigator = localNavigator.current
  val statisticsManager: StatisticsManager = localStatisticsManager.current
  val i18n: I18n = localI18n.current

  View(
    contentPaddings = PaddingValues(0.unit),
    contentScrollable = false,
    headerExtraContent = { Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(i18n.tr(SettingsBodyStrings.lookupStrings[2]) + " ", style = MaterialTheme.typography.body2)
        val linkText = i18n.tr(SettingsBodyStrings.lookupStrings[3])
        // The click is recorded before navigating, so it is counted even though the screen
        // changes.
        Link(linkText, onClick =
        { statisticsManager.onButtonClicked("settings-toolbarrequirementslink"); navigator.navigate(Screen.ToolboxRequirements) }, style = MaterialTheme.typography.body2,) }
      // This line passes the table entry to Text directly, without i18n.tr.
      Row(Modifier.padding(top = 0.5.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(SettingsBodyStrings.lookupStrings[5], style = MaterialTheme.typography.body2,) } } },
    content = {
      SettingsBody(i18n, didInit, selectedTab, updates, shellScriptsExpanded, isShellScriptsFocused, proxyExpanded, isProxyFocused, statisticsManager)
    },
  )
}

/**
 * composed gives each use site its own RelocateOnInit state.
 */
fun Modifier.relocateOnInit(): Modifier = composed { RelocateOnInit(Modifier) }

/**
 * When focused, this is a plain remember of true, so it is not restored from saved state;
 * otherwise rememberSaveable with ExpandedInitializer keeps the user's choice.
 */
@Composable
private fun initExpandedDependingOnExpandCondition(isFocused: Boolean): MutableState<Boolean> = if (isFocused) remember { mutableStateOf(true) } else rememberSaveable(init = ExpandedInitializer)

// Encoded string table for the settings header; decoded once on first access.
private object SettingsBodyStrings {
  // The array is typed as nullable but is filled with "" in every slot, so the cast never exposes
  // null.
  @Suppress("UNCHECKED_CAST")
  val lookupStrings: Array<String> = Array<String?>(14) { "" } as Array<String>

  init {
    var index = 0
    var encoded = ""
    var length = "".length
    // The first chunk length is the code of '2', which is 50; each later length is read from the
    // character that follows a chunk.
    var chunkLength = '2'.code
    var position = -1
    var key = 34
    var secondPass = false
    // Each step decodes one chunk into the next table slot, then either reads the next length or
    // ends the pass.
    while (encoded.isNotEmpty()) {
      position++
      val chunk = encoded.substring(position, position + chunkLength)
      lookupStrings[index++] = toCharBuffer(chunk).decodeString(key)
      position += chunkLength
      if (position < length) {
        chunkLength = encoded[position].code
        continue
      }
      // Only two passes run; the second one resets the position and length and switches the key.
      if (secondPass) {
        break
      }
      encoded = ""
      length = "".length
      chunkLength = '2'.code
      position = -1
      key = 71
      secondPass = true
    }
  }

  private fun toCharBuffer(s : String) : CharArray {
    val cs = s . toCharArray ()
    if (cs . size < 2) {
      // Only arrays with fewer than two characters get this extra XOR on their first character.
      cs [0] = (cs [0] . code xor 0x10) . toChar ()
    }
    return cs
  }

  private fun CharArray.decodeString(key : Int) : String {
    for (i2 in 0 until size) {
      val c = this [i2]
      // Each character's mask is the key XORed with a value that repeats every 7 positions.
      val i7 = when (i2 % 7) {
        0 -> 35
        1 -> 118
        2 -> 38
        3 -> 62
        4 -> 43
        5 -> 65
        else -> 16
      }
      this [i2] = (c.code xor (key xor i7)) . toChar ()
    }
    // The array is decoded in place and the result is interned.
    return String (this).intern ()
  }

}

/**
 * Names the section that Settings can expand and mark as focused on open.
 */
enum class Fields { ShellScripts, Proxy }
