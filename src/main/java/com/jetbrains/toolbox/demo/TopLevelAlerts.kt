/*
 * Draws the app's self-update bar, the dialogs the model asks for and its alert. TopLevelAlerts
 * switches between download progress and the install offer, depending on updateState and
 * updateInfo. The offer edits the settings copy it is given and reports the chosen answer through
 * callbacks, leaving the saving to the caller. Dialogs and Alert turn the model's text into
 * AlertDialogs.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.BooleanPreference
import jewel.Button
import jewel.JewelTheme
import jewel.Label
import jewel.unit
import org.xnap.commons.i18n.I18n
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The snooze length for the remind-me button; the button's label shows the current time plus this
 * period.
 */
private val hideUpdatePeriod = Duration.ofDays(1)

/**
 * The app's own update at the bottom of the window: its download progress, then the offer to install it.
 * [settings] is a copy the offer may change; the caller saves it with either answer.
 */
@Composable
internal fun TopLevelAlerts(
    i18n: I18n,
    timeFormatter: DateTimeFormatter,
    onInstallUpdate: () -> Unit,
    onHideUpdateFor: (Duration) -> Unit,
    updateState: ActionProgress?,
    updateInfo: UpdateInfo,
    settings: SelfSettings
) {
    // Nothing is drawn while no update runs and none is ready. A running update takes precedence
    // over a ready one.
    if (updateState == null && !updateInfo.readyToInstall) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Surface(Modifier.fillMaxWidth(), elevation = 1.unit) {
            Column(Modifier.padding(2.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
                if (updateState != null) {
                    Label(updateState.shortTaskName)
                    // A negative fraction means the progress is unknown, so the indeterminate bar
                    // is shown. Otherwise the fraction fills the bar; for example, 0.25 fills a
                    // quarter of it.
                    if (updateState.fraction < 0) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else LinearProgressIndicator(updateState.fraction, Modifier.fillMaxWidth())
                } else {
                    // Compose does not observe the plain settings object, so local state drives
                    // the checkbox. remember keeps the first value, so a new settings copy passed
                    // in later does not reset the box.
                    var installAutomatically by remember { mutableStateOf(settings.update.installAutomatically) }
                    Label(i18n.tr("Version {0} is ready to install", updateInfo.version))
                    // A change updates both the box and the settings copy, which the caller saves
                    // when either button is pressed.
                    BooleanPreference(
                        text = i18n.tr("Install updates automatically"),
                        value = installAutomatically,
                        onValueChange = {
                            installAutomatically = it
                            settings.update.installAutomatically = it
                        },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                        Button(i18n.tr("Restart and Update"), onClick = onInstallUpdate, isDefault = true)
                        // The time in the label is computed at composition, as now plus one day in
                        // the short local style, and it only moves when this recomposes.
                        Button(
                            i18n.tr("Remind me {0}", timeFormatter.format(Instant.now().plus(hideUpdatePeriod))),
                            onClick = { onHideUpdateFor(hideUpdatePeriod) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dialogs the tools model asks for; none while the app's own update runs.
 */
@Composable
internal fun Dialogs(
    dialogs: List<String>,
    selfUpdateState: ActionProgress?,
    theme: () -> Boolean,
    closeNonFloatingDialogs: () -> Unit
) {
    // No dialogs are drawn while the app's own update runs, not even pending ones.
    if (selfUpdateState != null) return
    // Each text gets its own AlertDialog, and both OK and dismissal call closeNonFloatingDialogs.
    dialogs.forEach { text ->
        AlertDialog(
            onDismissRequest = closeNonFloatingDialogs,
            confirmButton = { Button("OK", onClick = closeNonFloatingDialogs) },
            text = { JewelTheme(theme()) { Text(text) } },
        )
    }
}

/**
 * An error the tools model reports; OK dismisses it.
 */
@Composable
internal fun Alert(alert: String, i18n: I18n) {
    // Taken from the composition local, so Alert only works beneath the window's provider.
    val applicationManager = localApplicationManager.current
    // OK and dismissal both call applicationManager.clearAlert. Only the button label is
    // translated; the alert text is shown as given.
    AlertDialog(
        onDismissRequest = applicationManager::clearAlert,
        confirmButton = { Button(i18n.tr("OK"), onClick = applicationManager::clearAlert) },
        text = { Text(alert) },
    )
}
