/*
 * Provides a single-line, underlined text input in two layers. The String overload keeps its own
 * TextFieldValue so the cursor and selection survive. It reports each text change through
 * onValueChange, and when focus leaves with text that differs from value, it reports through
 * onChange. It then delegates to the TextFieldValue overload, which builds a BasicTextField with a
 * floating label, a placeholder and an underline that thickens on focus. Vertical spacing and
 * minimum height come from the style's font size.
 */
package jewel

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween
import compose.jewel.Cursor
import compose.jewel.cursor

/**
 * The underline's stroke widths. MAX is also the field's vertical padding, so the thicker focused
 * stroke still fits below the content.
 */
private val MAX_INDICATOR_WIDTH = 2.dp
private val MIN_INDICATOR_WIDTH = 1.dp

@Composable
public fun Input(
    value: String,
    modifier: Modifier = Modifier,
    onValueChange: ((String) -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    style: TextStyle = MaterialTheme.typography.body1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The cursor starts after the last character; for value "abc" the range is TextRange(3).
    val internalValue = remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // The texts passed on and not yet back as [value]: an older one coming back late does not undo newer keys
    val sent = remember { mutableListOf<String>() }
    // Runs only when value changes. If value is one of the sent texts, it is an echo, so it and
    // all older entries are dropped. For example, sent [a, ab, abc] with value "ab" leaves [abc].
    // Any other value came from elsewhere, so the list is cleared and the internal text is
    // replaced with the cursor at its end.
    remember(value) {
        if (value in sent) repeat(sent.indexOf(value) + 1) { sent.removeAt(0) }
        else sent.clear().also { internalValue.value = TextFieldValue(value, TextRange(value.length)) }
    }
    Input(
        value = internalValue.value,
        modifier = modifier.onFocusChanged { focusState ->
            if (!focusState.hasFocus) {
                // Runs only on losing focus, and compares the typed text with the last value the
                // caller supplied.
                if (value != internalValue.value.text) {
                    onChange?.invoke(internalValue.value.text)
                }
            }
        },
        onValueChange = {
            internalValue.value = it
            if ((sent.lastOrNull() ?: value) != it.text) {
                // Only real text changes are queued and reported. Selection or cursor moves leave
                // the text equal to the newest pending text, or to value when none is pending, and
                // are kept locally only.
                sent += it.text
                onValueChange?.invoke(internalValue.value.text)
            }
        },
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        style = style,
        visualTransformation = visualTransformation,
        isError = isError,
    )
}

@Composable
public fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    style: TextStyle = MaterialTheme.typography.body1,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Font size divided by 2.4 gives the spacing used for padding and height. A 16sp style gives
    // about 6.67, which is later read as dp.
    val paddingVertical: Float = style.fontSize.value / 2.4f
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The label moves up above the text while the field has content or focus.
    val offsetLabel by animateIntOffsetAsState(
        targetValue = when (label) {
            null -> IntOffset.Zero
            else -> if (value.text.isNotEmpty() || isFocused) {
                // The label rises by one spacing plus one font size. For 16sp this is -(6.67 +
                // 16), truncated to -22, which is applied as dp.
                IntOffset(0, -(paddingVertical + style.fontSize.value).toInt())
            } else {
                IntOffset.Zero
            }
        },
        animationSpec = defaultTween(),
    )

    // These colors follow Material text field defaults. Label and indicator colors read
    // interactionSource, so they change with focus.
    val colors = TextFieldDefaults.textFieldColors()
    val textColor = colors.textColor(enabled)
    val labelColor = colors.labelColor(enabled, isError, interactionSource)
    val placeholderColor = colors.placeholderColor(enabled)
    val indicatorColor = colors.indicatorColor(enabled, isError, interactionSource)

    // The onValueChange here drops values equal to the current one, so callers see only actual
    // changes.
    BasicTextField(
        value = value,
        onValueChange = { if (value != it) onValueChange(it) },
        modifier = modifier
            .cursor(Cursor.Text)
            .padding(horizontal = 0.dp, vertical = MAX_INDICATOR_WIDTH
            )
            .drawBehind {
                // Underline indicator, thicker while focused.
                val indicatorWidth = if (isFocused) {
                    MAX_INDICATOR_WIDTH
                } else {
                    MIN_INDICATOR_WIDTH
                }.value * density
                // The stroke is centred half its width below the content bounds. It therefore lies
                // just under the text, in the vertical padding added above.
                val height = size.height + indicatorWidth / 2
                drawLine(
                    color = indicatorColor.value,
                    start = Offset(0f, height),
                    end = Offset(size.width, height),
                    strokeWidth = indicatorWidth
                )
            }
            .sizeIn(
                minWidth = TextFieldDefaults.MinWidth,
                minHeight = computeInputHeight(style, label, paddingVertical)
            ),
        enabled = enabled,
        readOnly = readOnly,
        singleLine = true,
        textStyle = style.copy(color = textColor.value),
        interactionSource = interactionSource,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(indicatorColor.value),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.padding(top = 0.dp, bottom = paddingVertical.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                // The label is drawn at the text position and only moved by the animated offset,
                // so it does not take its own line.
                if (label != null) {
                    Text(
                        text = label,
                        modifier = Modifier.offset(offsetLabel.x.dp, offsetLabel.y.dp),
                        color = labelColor.value,
                        style = style
                    )
                }
                // The placeholder shows only for empty text. With a label it fades in only while
                // focused, since unfocused the label sits where the text would be.
                if (value.text.isEmpty() && !placeholder.isNullOrEmpty()) {
                    FadeInOut((label == null) || isFocused) {
                        Text(
                            text = placeholder,
                            color = placeholderColor.value,
                            style = style
                        )
                    }
                }
                // A blank one-line Text in the same style gives the box the height of a text line.
                Text(
                    text = " ",
                    modifier = Modifier.width(0.unit),
                    style = style
                )
                // Drawn last, so the editable text sits above the label and placeholder.
                innerTextField()
            }
        }
    )
}

/**
 * Minimum height is spacing + font + spacing, plus spacing + font for the raised label. At 16sp
 * this is about 29.3dp, or 52dp with a label.
 */
private fun computeInputHeight(textStyle: TextStyle, label: String?, spacer: Float): Dp {
    var space: Float = spacer + textStyle.fontSize.value + spacer
    if (label != null) {
        space += spacer + textStyle.fontSize.value
    }
    return space.dp
}
