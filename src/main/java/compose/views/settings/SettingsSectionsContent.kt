package compose.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.manager.StatisticsManager

import components.layout.ViewDelimiter
import components.layout.viewDelimiterDefaultPadding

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
) : (Composer, Int) -> Unit {

    @OptIn(InternalComposeApi::class, ComposeCompilerApi::class)
    @Composable
    override fun invoke(composer: Composer, i: Int) {
        if (i and 0xb != 2 || !composer.skipping) {
            AccountCard(composer, 0)
            ViewDelimiter(PaddingValues(APP_HORIZONTAL_PADDING, viewDelimiterDefaultPadding.calculateTopPadding(), APP_HORIZONTAL_PADDING, viewDelimiterDefaultPadding.calculateBottomPadding()), composer, 0, 0)
            AppearanceBehaviorSection(updates, composer, 8)
            ToolsSection(toolsExpanded.value, toolsExpandCondition, ToolsExpandToggle(toolsExpanded, statisticsManager), composer, 0, 0)
            ProxySection(proxyExpanded.value, ProxyExpandToggle(proxyExpanded, statisticsManager), proxyExpandCondition, composer, 0, 0)
            sourceInformationMarkerStart(composer, 103361330, sourceInfo)
            val fromProvider: Any? = composer.consume(appSettings)
            sourceInformationMarkerEnd(composer)
            if ((fromProvider as SelfSettings).internal.enabled) {
                composer.startReplaceableGroup(812888274)
                InternalSection(composer, 0)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(812888317)
                composer.endReplaceableGroup()
            }
        } else {
            composer.skipToGroupEnd()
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        // Removes the position-dependent XOR mask from a string constant.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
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
            return String(chars).intern()
        }
    }
}
