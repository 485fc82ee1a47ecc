/*
 * Small composables for an installed tool's configuration page: log level, channel label and path,
 * VM options, the launch command and the shell script location. Most of them take the tool's
 * ApplicationManagerModelLocalEntryModel and an I18n and read the rest from composition locals.
 * Actions call ApplicationManager directly, record an analytics event, or emit a navigation
 * request through the settings manager's onOpenSettings.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.LinkButton
import compose.components.decorations.SecondaryText
import compose.views.settings.Fields

import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem

import navigation.Screen

import org.xnap.commons.i18n.I18n

/**
 * The order matters: the dropdown lists levels in this order, and index 2 is the text shown when
 * no level is stored.
 */
private val LOG_LEVELS = listOf("TRACE", "DEBUG", "INFO", "WARN", "ERROR")

/** The tool's log level; [onApply] gets the chosen level. */
@Composable
fun InternalLogLevelSelect(settings: ChannelSettings?, i18n: I18n, onApply: (String) -> Unit) {
    Column {
        SecondaryText(i18n.tr("Log level"))
        // A pick passes its level string to onApply. The button text comes from settings, not from
        // the pick.
        Dropdown(LOG_LEVELS.map { level -> DropdownItem(level) { Text(level) } }, onItemClick = onApply) {
            // With null settings or a null logLevel, this shows LOG_LEVELS[2], INFO.
            Text(settings?.logLevel ?: LOG_LEVELS[2])
        }
    }
}

/** The install location's label with the channel as a badge. */
@Composable
fun ChannelBadge(toolState: ApplicationManagerModelLocalEntryModel, i18n: I18n) {
    Row {
        LabelRowContent(i18n)(this)
        // The leading space separates the channel id from the label text in the same row.
        SecondaryText(" ${toolState.channelId}")
    }
}

/** Copies the path of the channel's install location. */
@Composable
fun ChannelButtons(toolState: ApplicationManagerModelLocalEntryModel, i18n: I18n, osIntegration: OSIntegrationManager) {
    // FullPathCopyButton yields a composable that is invoked at once, with no receiver.
    FullPathCopyButton(toolState, i18n)()
}

/** The channel's install location and the link that opens it. */
@Composable
fun ChannelSelect(toolState: ApplicationManagerModelLocalEntryModel) {
    Column {
        Row { DisplayPathText(toolState)(this) }
        // The description gets I18n and OS integration from composition locals rather than from
        // parameters, and is invoked with the Column's scope.
        DescriptionEntryContent(localI18n.current, LocalOsIntegration.current, toolState)(this)
    }
}

/** The heap row and, while [expanded], the link to the VM options file. */
@Composable
fun VmOptionsEditor(
    i18n: I18n,
    intellij: IntelliJModel,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
) {
    // isValidXmx is remembered here and handed to XmxRowContent, so its value survives
    // recomposition of the heap row.
    val isValidXmx = remember { mutableStateOf(true) }
    Column {
        Row { XmxRowContent(i18n, intellij, isValidXmx, applicationManager, tool).invoke(this) }
        // The configuration column, with the statistics manager and OS integration read from
        // locals, is composed only while expanded is true.
        if (expanded) {
            ConfigurationColumnContent(i18n, localStatisticsManager.current, applicationManager, tool, LocalOsIntegration.current)(this)
        }
    }
}

/** Copies the command that starts the tool. */
@Composable
fun LaunchCommandButton(
    toolState: ApplicationManagerModelLocalEntryModel,
    i18n: I18n,
    statistics: StatisticsManager,
    applicationManager: ApplicationManager,
    osIntegration: OSIntegrationManager,
) {
    val clipboardManager = LocalClipboardManager.current
    // The analytics event is sent first. The command is then built fresh from the application type
    // and channel on every click and put on the clipboard.
    Button(i18n.tr("Copy launch command"), onClick = {
        statistics.event(Counters.UI.ToolSettings, EventAction.Action + EventGenerator.Mouse)
        clipboardManager.setText(AnnotatedString(applicationManager.launchCommand(toolState.feedItem.applicationType, toolState.channelId)))
    })
}

@Composable
fun LaunchCommandDescription(i18n: I18n) {
    SecondaryText(i18n.tr(""))
}

/** Opens the shell scripts settings. */
@Composable
fun ShellScriptsButtons(shellScriptsEnabled: Boolean, i18n: I18n, statistics: StatisticsManager) {
    val settingsManager = localSettingsManager.current
    // Records the open event, then emits a Settings screen aimed at the shell scripts field.
    LinkButton(i18n.tr("Shell scripts"), onClick = {
        statistics.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Mouse)
        settingsManager.onOpenSettings.emit(Screen.Settings(Fields.ShellScripts))
    })
}

/** Where the tool's shell script is written while shell scripts are on. */
@Composable
fun ShellScriptsPreference(
    shellScriptsEnabled: Boolean,
    toolState: ApplicationManagerModelLocalEntryModel,
    i18n: I18n,
    settings: SelfSettings,
    applicationManager: ApplicationManager,
) {
    if (shellScriptsEnabled) {
        // When no shell script is returned, the path text is empty.
        Text(applicationManager.shellScript(toolState.feedItem.applicationType, toolState.channelId)?.path ?: "")
    } else {
        SecondaryText(i18n.tr(""))
    }
}
