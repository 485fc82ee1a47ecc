/*
 * Checks each edit of the heap-size field and keeps the shared validity state current, which the
 * field reads to show an error. Only a valid edit is passed on to ConfigurationSectionOnXmxChange,
 * as a megabyte string. XmxInputSemantics labels the field for accessibility.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

// Keeps a heap size in MB that is a positive number; marks the field invalid otherwise
internal class XmxInputChange(
    private val intellijSettings: IntelliJModel,
    private val isValidXmxState: MutableState<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Surrounding spaces are dropped before parsing. These all give null or a non-positive
        // number, so they count as invalid: an empty field, "1.5", "512m", "0" or "-1".
        val megabytes = text.trim().toLongOrNull()
        isValidXmxState.value = megabytes != null && megabytes > 0
        if (isValidXmxState.value) {
            // For the text " 2048 " the value passed on is "2048m". An invalid edit passes nothing
            // on, so the stored setting keeps its last valid value.
            ConfigurationSectionOnXmxChange(applicationManager, tool, intellijSettings)("${megabytes}m")
        }
    }
}

internal object XmxInputSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "-Xmx"
    }
}
