// Stands in for ScrollableColumn of the early Compose API, which Compose 1.x removed:
// a Column that scrolls vertically, with its padding inside the scroll.
package components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * contentPadding has no default and content no ColumnScope, unlike early Compose.
 */
@Composable
fun ScrollableColumn(modifier: Modifier = Modifier, contentPadding: PaddingValues, content: @Composable () -> Unit) {
    Column(modifier.verticalScroll(rememberScrollState()).padding(contentPadding)) { content() }
}
