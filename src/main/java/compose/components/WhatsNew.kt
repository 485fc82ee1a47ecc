/*
 * Shows a WhatsNew entry as its HTML body followed, only when the entry has a link, by one
 * start-aligned row holding that link.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.datamodel.WhatsNew

import compose.jewel.SimpleHtmlView

import jewel.unit

@Composable
fun WhatsNew(whatsNew: WhatsNew) {
  // A null fullHtml still renders the view, with an empty string.
  SimpleHtmlView(whatsNew.fullHtml ?: "")
  // A null link emits no row or padding.
  whatsNew.link?.let {
    Row(
      modifier = Modifier.padding(vertical = 1.unit, horizontal = 0.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      Link(it.text, url = it.url)
    }
  }
}
