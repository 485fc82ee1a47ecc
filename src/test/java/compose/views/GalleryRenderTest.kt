package compose.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.use
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import compose.ApplicationWindow
import compose.Shortcut
import compose.jewel.Cursor
import compose.navigation.Hotkey
import java.awt.Frame
import java.io.File
import jewel.JewelTheme
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test

class GalleryRenderTest {
    private val noWindow = object : ApplicationWindow {
        override val window: Frame get() = error("headless")
        override val handle: Long = 0
        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()
        override fun setCursor(cursor: Cursor, token: Int) {}
        override fun revertCursor(token: Int) {}
        override fun preventWindowFocusLoss(action: () -> Unit) = action()
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut = error("unused")
        override fun removeShortcut(shortcut: Shortcut) {}
    }

    @Test
    fun render() {
        for (dark in listOf(false, true)) {
            ImageComposeScene(440, 1500, Density(1f)) {
                CompositionLocalProvider(LocalApplicationWindow provides noWindow) {
                    JewelTheme(dark) {
                        androidx.compose.foundation.layout.Column(Modifier.background(MaterialTheme.colors.background)) {
                            androidx.compose.foundation.layout.Row { jewel.Button("Plain", {}); jewel.Button("Active", {}, active = true); jewel.Button("Default", {}, isDefault = true); jewel.Button("Outline", {}, outline = true); jewel.Button("Off", {}, enabled = false) }
                            androidx.compose.foundation.layout.Row { jewel.Button("Focused", {}, isFocused = true); jewel.Button("OffDef", {}, enabled = false, isDefault = true); compose.components.LinkButton("LinkButton", {}); compose.components.Link("Link", onClick = {}); compose.components.Link("Off", enabled = false) }
                            androidx.compose.material.Text("Plain text")
                            compose.components.decorations.SecondaryText("Secondary text")
                            jewel.Input("typed", label = "Label", isError = true)
                            jewel.Input("", label = "Label", placeholder = "placeholder")
                            compose.components.form.BooleanPreference("Preference", true, {}, description = "desc")
                            jewel.RadioButtonGroup(listOf(jewel.RadioItem("Radio A", 1, "second"), jewel.RadioItem("Radio B", 2)), 1) {}
                            compose.jewel.ToggleButtonGroup(1, listOf(compose.jewel.ToggleButtonItem(1, "One"), compose.jewel.ToggleButtonItem(2, "Two"))) {}
                            compose.components.TabSwitch(compose.components.TabSwitchItem("Tools", badge = "3") { androidx.compose.material.Text("content") }, compose.components.TabSwitchItem("Projects") {}, { _, _ -> }, selectedTab = compose.components.POSITIONS.LEFT)
                            compose.components.form.CollapsibleSection("Section", expanded = true, onClick = {}) { androidx.compose.material.Text("inside") }
                            compose.components.Loader("Loading")
                            compose.components.layout.Card("Card name", "1.0 (build)", icon = { jewel.Icon(jewel.icons.Icon.Home, "", jewel.getUnit(6)) }, settingsButton = { jewel.Button("Btn", {}) }) {}
                            KitchenSink()
                        }
                    }
                }
            }.use { scene ->
                scene.render()
                val image = scene.render()
                File("/tmp/gallery-${if (dark) "dark" else "light"}.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            }
        }
    }
}
