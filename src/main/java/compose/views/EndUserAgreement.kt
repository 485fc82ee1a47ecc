/*
 * Shows the agreement text in a scrolling area that fills the height left over, with one
 * right-aligned Accept button below it. Accepting runs the caller's callback before navigating to
 * the main screen, so whatever the callback records is done before the screen changes.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.localI18n
import components.layout.defaultViewContentPaddings
import jewel.Button
import jewel.unit
import navigation.Screen
import navigation.localNavigator

/**
 * The user agreement shipped with the program; Accept records it ([onAccept]) and opens the main screen.
 */
@Composable
fun EndUserAgreement(onAccept: () -> Unit) {
    val navigator = localNavigator.current
    val i18n = localI18n.current
    // The resource is read once per composition and remembered; if it is missing, no text is shown
    // instead of the screen failing.
    val text = remember { Thread.currentThread().contextClassLoader.getResource("agreement.txt")?.readText().orEmpty() }
    Column(
        modifier = Modifier.fillMaxSize().padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(2.unit),
        horizontalAlignment = Alignment.End,
    ) {
        // weight(1f) gives the text only the space left after the button, so the button stays
        // visible while the text scrolls.
        Text(text, Modifier.weight(1f).verticalScroll(rememberScrollState()), style = MaterialTheme.typography.body2)
        Button(
            i18n.tr("Accept"),
            onClick = {
                onAccept()
                navigator.navigate(Screen.Main)
            },
            isDefault = true,
        )
    }
}
