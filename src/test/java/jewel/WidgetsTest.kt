package jewel

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import compose.ApplicationWindow
import compose.Shortcut
import compose.components.POSITIONS
import compose.components.TabSwitch
import compose.components.TabSwitchItem
import compose.components.form.BooleanPreference
import compose.jewel.Cursor
import compose.navigation.Hotkey
import java.awt.Frame
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class WidgetsTest {
    @get:Rule
    val rule = createComposeRule()

    // Headless: there is no AWT frame, so the cursor calls go nowhere.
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

    private fun show(content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalApplicationWindow provides noWindow) { JewelTheme(false, content) }
    }

    @Test
    fun tabSwitchWithBadgesShowsTheSelectedTabAndSwitches() {
        var position by mutableStateOf(POSITIONS.LEFT)
        show {
            TabSwitch(
                TabSwitchItem("Left", badge = "3") { Text("left content") },
                TabSwitchItem("Right", badge = "") { Text("right content") },
                onSwitch = { newPosition, _ -> position = newPosition },
                selectedTab = position,
            )
        }
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("left content").assertExists()
        rule.onNodeWithText("Right").performClick()
        rule.waitForIdle()
        assertEquals(POSITIONS.RIGHT, position)
        rule.onNodeWithText("right content").assertExists()
        rule.onNodeWithText("left content").assertDoesNotExist()
    }

    @Test
    fun dropdownCallsBackWithTheItemValue() {
        var chosen: String? = null
        show {
            Dropdown(
                listOf(DropdownItem("first") { Text("One") }, DropdownItem.delimiter, DropdownItem("second") { Text("Two") }),
                onItemClick = { chosen = it },
            ) { Text("menu") }
        }
        rule.onNodeWithText("menu").performClick()
        rule.onNodeWithText("Two").performClick()
        rule.waitForIdle()
        assertEquals("second", chosen)
        rule.onNodeWithText("One").assertDoesNotExist()
    }

    @Test
    fun booleanPreferenceToggles() {
        var value by mutableStateOf(false)
        show { BooleanPreference("Option", value, { value = it }) }
        rule.onNodeWithText("Option").performClick()
        rule.waitForIdle()
        assertEquals(true, value)
        rule.onNodeWithText("Option").performClick()
        rule.waitForIdle()
        assertEquals(false, value)
    }

    @Test
    fun inputEchoesTyping() {
        var text by mutableStateOf("")
        show { Input(value = text, onValueChange = { text = it }) }
        rule.onNode(hasSetTextAction()).performTextInput("abc")
        rule.waitForIdle()
        assertEquals("abc", text)
        rule.onNodeWithText("abc").assertExists()
    }

    @Test
    fun inputKeepsKeysTypedBeforeTheSavedValueComesBack() {
        var saved by mutableStateOf("")
        val sent = mutableListOf<String>()
        show { Input(saved, onValueChange = { sent += it }) }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("1")
        field.performTextInput("2")
        saved = sent.first() // the first key's save comes back after the second key
        rule.waitForIdle()
        field.performTextInput("7")
        assertEquals("127", sent.last())
    }
}
