/*
 * Composable body of the settings screen, emitted top to bottom: account card, delimiter,
 * appearance and behavior, tools, proxy, and the internal section only when internal settings are
 * enabled. The caller owns the tools and proxy expansion states and passes them in as
 * MutableState. Each composition reads their current values and wraps the same state objects in
 * new toggle handlers that record statistics and flip them. The companion builds a string constant
 * once, at class initialization, through a character XOR routine.
 */
package compose.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.manager.StatisticsManager

import components.layout.ViewDelimiter
import components.layout.ViewDelimiterDefaultPadding

import compose.appSettings
import compose.views.settings.components.AccountCard
import compose.views.settings.components.AppearanceBehaviorSection
import compose.views.settings.components.InternalSection
import compose.views.settings.components.ProxySection
import compose.views.settings.components.ToolsSection

import unnamed.APP_HORIZONTAL_PADDING

class SettingsSectionsContent(
    private val updates: UpdateInfo,
    private val toolsExpanded: MutableState<Boolean>,
    private val toolsExpandCondition: Boolean,
    private val proxyExpanded: MutableState<Boolean>,
    private val proxyExpandCondition: Boolean,
    private val statisticsManager: StatisticsManager
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        AccountCard()
        // The vertical insets come from the default delimiter padding, while the horizontal insets
        // are replaced with the app-wide horizontal padding on both sides.
        ViewDelimiter(PaddingValues(APP_HORIZONTAL_PADDING, ViewDelimiterDefaultPadding.calculateTopPadding(), APP_HORIZONTAL_PADDING, ViewDelimiterDefaultPadding.calculateBottomPadding()))
        AppearanceBehaviorSection(updates)
        ToolsSection(toolsExpanded.value, toolsExpandCondition, ToolsExpandToggle(toolsExpanded, statisticsManager))
        // Unlike ToolsSection, ProxySection takes the toggle before the expand condition.
        ProxySection(proxyExpanded.value, ProxyExpandToggle(proxyExpanded, statisticsManager), proxyExpandCondition)
        // This is evaluated on every composition, so the internal section appears or disappears
        // when that setting changes.
        if (appSettings.current.internal.enabled) {
            InternalSection()
        }
    }

    companion object {
        private val sourceInfo: String

        init {
            sourceInfo = decode(43, toChars(""))
        }

        // Prepares an XOR-masked string constant for decoding.
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character input gets this extra 0x60 XOR; longer input passes through
            // unchanged.
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        // Removes the position-dependent XOR mask from a string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions and is combined with key. For example,
                // key 43 at index 8 gives 8 % 7 = 1 and mask 70, so that char is XORed with 43 xor
                // 70 = 109.
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 70
                    2 -> 58
                    3 -> 31
                    4 -> 58
                    5 -> 80
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the JVM's pooled instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
