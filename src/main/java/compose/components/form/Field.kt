/*
 * Lays out a settings field as a padded column. An optional label row comes first. Then a control
 * row, where content takes all free width and any buttons hug the right edge. Then optional info
 * text and a description slot. The DescriptionEntry overloads supply lines for that slot: plain
 * text, or a row whose children take the dimmed body2 style from ProvideTextStyle.
 * defaultFieldPaddings is the padding other form controls reuse so their rows line up.
 */
package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.decorations.SecondaryText
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

/**
 * APP_HORIZONTAL_PADDING on the sides and 1 unit above and below. It is shared with
 * BooleanPreference and other form rows.
 */
val defaultFieldPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.unit)

/**
 * A settings row: an optional [label] (with [labelSuffix]), the control in [content] with [buttons]
 * to its right, then [infoText] and the [description] lines.
 */
@Composable
fun Field(
    label: String? = null,
    modifier: Modifier = Modifier,
    paddings: PaddingValues = defaultFieldPaddings,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    infoText: String? = null,
    labelSuffix: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    Column(modifier.padding(paddings)) {
        // The label row exists if either part is present, so a suffix alone still gets its row and
        // the half-unit gap below it.
        if (label != null || labelSuffix != null) {
            Row(Modifier.padding(bottom = 0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                if (label != null) Text(label, Modifier.padding(end = 1.unit), style = MaterialTheme.typography.body1)
                labelSuffix?.invoke()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the control all the width the buttons leave, which pushes the
            // buttons to the far right.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = content)
            if (buttons != null) Row(Modifier.padding(start = 1.unit), verticalAlignment = Alignment.CenterVertically, content = buttons)
        }
        // Info text comes before the description slot and gets its own half-unit top gap.
        if (infoText != null) SecondaryText(infoText, Modifier.padding(top = 0.5.unit))
        if (description != null) Column(Modifier.padding(top = 0.5.unit), content = description)
    }
}

/**
 * One secondary line under a field.
 */
@Composable
fun DescriptionEntry(text: String) {
    SecondaryText(text, Modifier.padding(top = 0.25.unit))
}

/**
 * One secondary row under a field, holding links or buttons.
 */
@Composable
fun DescriptionEntry(content: @Composable RowScope.() -> Unit) {
    // Links or buttons inside pick up the secondary colour and body2 through the ambient text
    // style, without each one taking a parameter.
    ProvideTextStyle(MaterialTheme.typography.body2.copy(color = SECONDARY_TEXT_COLOR.current())) {
        Row(Modifier.padding(top = 0.25.unit), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}
