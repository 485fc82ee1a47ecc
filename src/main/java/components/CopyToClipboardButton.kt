/*
 * A copy button whose click puts text on the composition's clipboard as an AnnotatedString. The
 * tooltip string goes both to the button and to its tooltip modifier.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import compose.jewel.tooltip
import jewel.IconButton
import jewel.icons.Icon
import jewel.icons.icon.Copy
import jewel.unit

/** An icon button that copies [text] to the clipboard. */
@Composable
fun CopyToClipboardButton(text: String, tooltip: String) {
    val clipboardManager = LocalClipboardManager.current
    IconButton(Icon.Copy, 2.unit, 3.unit, tooltip, { clipboardManager.setText(AnnotatedString(text)) }, Modifier.tooltip(tooltip))
}
