/*
 * Checks that the text input keeps keys typed before a late saved value comes back: saved plays
 * the stored value and sent records each value the field reports.
 */
package jewel

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTextInput
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.TestWindow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The one widget case no screen can time: a saved value that comes back after newer keys. */
class WidgetsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun inputKeepsKeysTypedBeforeTheSavedValueComesBack() {
        // saved is Compose state, so assigning it recomposes Input with that older value.
        var saved by mutableStateOf("")
        val sent = mutableListOf<String>()
        rule.setContent {
            CompositionLocalProvider(LocalApplicationWindow provides TestWindow()) { JewelTheme(false) { Input(saved, onValueChange = { sent += it }) } }
        }
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("1")
        field.performTextInput("2")
        saved = sent.first() // the first key's save comes back after the second key
        rule.waitForIdle()
        field.performTextInput("7")
        // Keys 1 and 2 are kept though saved came back as 1, so the third key yields 127.
        assertEquals("127", sent.last())
    }
}
