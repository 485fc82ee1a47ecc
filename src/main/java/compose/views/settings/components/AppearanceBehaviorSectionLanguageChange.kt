/*
 * Handles a user's choice of UI language. It first records an analytics event tagged with an entry
 * from a label table, then saves the language in the background. The class is itself a
 * (UILanguage) -> Unit function, so it can be passed wherever such a callback is expected. The
 * companion builds the label table when the class is first loaded.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AppearanceBehaviorSectionLanguageChange(
    private val statisticsManager: StatisticsManager,
    private val settingsManager: SettingsManager,
) : (UILanguage) -> Unit {
    override fun invoke(language: UILanguage) {
        statisticsManager.event(Counters.UI.SelfSettings, EventAction.ChangeLanguage + EventData(
            keyLabels[0] to language.toString()
        ))

        // The write runs in GlobalScope, so invoke returns at once and the update is not tied to
        // any caller's lifecycle or cancellation.
        GlobalScope.launch {
            settingsManager.updateSettings {
                it.ui.language = language
            }
        }
    }
	
	companion object {
	    // Obfuscated string table: each chunk is preceded by its length as a char
	    private val keyLabels: Array<String?> = run {
	      val labels = Array<String?>(2) { "" }
	      var count = 0
	      val packed = ""
	      val length = packed.length
	      var chunkLength = 8
	      var offset = -1
	      while (packed.isNotEmpty()) {
	        offset++
	        labels[count++] = decodeString(47, packed.substring(offset, offset + chunkLength).stringToChars())
	        offset += chunkLength
	        if (offset >= length) {
	          break
	        }
	        chunkLength = packed[offset].code
	      }
	      labels
	    }
		
	    @JvmName("stringToChars")
	    private fun String.stringToChars() = toCharArray().also { arr ->
	      if (arr.size < 2) {
	        val index = 0
	        arr[index] = (arr[index].code.xor(0x7f)).toChar()
	      }
	    }
		
	    /**
	     * Each char is XORed with by xor a key picked by its position modulo 7.
	     */
	    private fun decodeString(by: Int, it: CharArray): String = (
	      it.mapIndexed { index, c ->
	        val modIndex = when (index % 7) {
	          0 -> 11
	          1 -> 22
	          2 -> 79
	          3 -> 84
	          4 -> 52
	          5 -> 98
	          else -> 127
	        }
	        (c.code xor (by xor modIndex)).toChar()
	      }.joinToString(separator = "").intern()
	    )
	}
}
