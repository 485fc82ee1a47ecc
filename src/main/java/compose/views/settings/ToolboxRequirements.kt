/*
 * Lists the requirements as bullet lines of body2 text inside a View, each passed through i18n.tr
 * so it is translated. The last entry fills {0} with the app's local data folder taken from
 * StandardPaths. Bullets appear in list order, each with half a unit of vertical padding.
 */
package compose.views.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.localI18n

import components.layout.View

import jewel.unit

/** What the program needs to run, opened from the Settings header. */
@Composable
fun ToolboxRequirements() {
    val i18n = localI18n.current
    View {
        Column {
            listOf(
                i18n.tr("Linux, macOS or Windows on a 64-bit x86 or Arm processor"),
                i18n.tr("Java 17 or newer"),
                i18n.tr("A graphical desktop session"),
                i18n.tr("Network access to the tools feed, to install and update tools"),
                i18n.tr("Write access to the data folder {0}", StandardPaths.getAppLocalDataLocation()),
            ).forEach { requirement ->
                Text("• $requirement", Modifier.padding(vertical = 0.5.unit), style = MaterialTheme.typography.body2)
            }
        }
    }
}
