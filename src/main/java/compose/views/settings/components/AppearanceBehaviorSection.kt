/*
 * Renders the appearance and behavior part of settings from appSettings. It contains a collapsible
 * description, the section's own content, a language radio group, a global hotkey input and two
 * on/off preferences. Each change goes to a settings-manager helper launched on GlobalScope, and
 * the language choice goes through AppearanceBehaviorSectionLanguageChange together with the
 * statistics manager. fullTextShown is remembered state that the description and its link share,
 * and it starts expanded.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager

import compose.appSettings
import compose.components.form.BooleanPreference
import compose.components.form.Field
import compose.components.form.HotkeyInput

import jewel.RadioButtonGroup
import jewel.RadioItem

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.xnap.commons.i18n.I18n

/** Theme, language, global hotkey, start at login and self-update settings. */
@Composable
fun AppearanceBehaviorSection(updates: UpdateInfo) {
    val settings = appSettings.current
    val settingsManager = localSettingsManager.current
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current
    // remember keeps the expanded flag across recompositions. The flag starts true, so the full
    // text shows first.
    val fullTextShown = remember { mutableStateOf(true) }

    Field(description = { AppearanceBehaviorDescription(i18n, fullTextShown) }) {
        // AppearanceBehaviorSectionContent returns a composable lambda, and the trailing ()
        // invokes it right here.
        AppearanceBehaviorSectionContent(i18n, settings, settingsManager)()
    }
    Field(label = i18n.tr("Language")) {
        // There is one item per UILanguage value, labelled by its toString. The item equal to
        // settings.ui.language is the selected one.
        RadioButtonGroup(
            UILanguage.values().map { RadioItem(it.toString(), it) },
            settings.ui.language,
            onClick = AppearanceBehaviorSectionLanguageChange(statisticsManager, settingsManager)
        )
    }
    HotkeyInput(settings.ui.hotkey, { hotkey -> GlobalScope.launch { updateHotkeySetting(settingsManager, hotkey) } }, label = i18n.tr("Global hotkey"))
    BooleanPreference(i18n.tr("Start at login"), settings.autostart, { value -> GlobalScope.launch { updateAutostart(settingsManager, value) } })
    BooleanPreference(i18n.tr("Install updates automatically"), settings.update.installAutomatically, { value -> GlobalScope.launch { updateInstallAutomatically(settingsManager, value) } })
}

// The explanation text with its "show less" link while it is expanded
@Composable
internal fun RowScope.AppearanceBehaviorDescriptionContent(i18n: I18n, fullTextShown: MutableState<Boolean>) {
    // While the flag is false, this renders nothing.
    if (fullTextShown.value) {
        AppearanceBehaviorLocalText(i18n)
        AppearanceBehaviorLinkButton(i18n, fullTextShown)
    }
}
