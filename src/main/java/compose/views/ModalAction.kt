/*
 * Fills the available space with a progress indicator above a label showing the given text. It
 * takes no input or callback, so the caller decides when it goes away.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import components.layout.defaultViewContentPaddings
import jewel.Label
import jewel.ProgressIndicator
import jewel.unit

/**
 * Blocks the window while a settings action runs, showing what it does.
 */
@Composable
fun ModalAction(text: String) {
    // The two children are spaced 2 units apart, and the pair is centered vertically.
    Column(
        modifier = Modifier.fillMaxSize().padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(2.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProgressIndicator()
        Label(text)
    }
}
