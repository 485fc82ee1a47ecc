package views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.demo.localApplicationWindow
import compose.components.decorations.FadeInOut
import compose.components.decorations.SecondaryText
import compose.jewel.Cursor
import compose.jewel.cursor
import compose.jewel.tooltip
import compose.navigation.Hotkey
import jewel.icons.icon.Search as SearchHotkey
import java.awt.event.KeyEvent
import jewel.icons.Icon
import jewel.icons.icon.Clear
import jewel.icons.icon.Search
import jewel.unit
import navigation.localNavigator
import unnamed.DisposableShortcutSubscription

private lateinit var lookupStrings: Array<String>

private fun decodeClearButtonChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x37).toChar()
    }
    return chars
}

private fun decodeClearButtonText(seed: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask =
            when (i % 7) {
                0 -> 28
                1 -> 99
                2 -> 95
                3 -> 69
                4 -> 27
                5 -> 103
                else -> 55
            }
        val encoded = chars[i].code
        chars[i] = (encoded xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}

// String table of the clear button, unpacked on first use.
private val clearButtonStrings: Array<String> by lazy {
    val packed = ""
    val strings = arrayOfNulls<String>(3)
    var count = 0
    var chunkLength = '%'.code
    var start = -1
    while (true) {
        start++
        strings[count++] =
            decodeClearButtonText(113, decodeClearButtonChars(packed.substring(start, start + chunkLength)))
        start += chunkLength
        if (start >= packed.length) {
            break
        }
        chunkLength = packed[start].code
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
}

@Composable
private fun SearchInput(
    value: TextFieldValue,
    placeholder: String,
    onValueChange: (TextFieldValue) -> Unit,
) {
    val i18n = localI18n.current
    val focusManager = LocalFocusManager.current
    val navigator = localNavigator.current
    val statisticsManager = localStatisticsManager.current
    val currentValue = rememberUpdatedState(value)
    val searchInitiated = remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }

    fun blur() {
        if (!focusManager.moveFocus(FocusDirection.Previous)) {
            focusManager.moveFocus(FocusDirection.Out)
        }
    }

    val selectValue =
        remember(onValueChange, currentValue) {
            {
                onValueChange(
                    currentValue.value.copy(
                        selection = TextRange(0, currentValue.value.text.length),
                    ),
                )
            }
        }

    DisposableShortcutSubscription(Unit, {
        addShortcut(SearchHotkey) {
            statisticsManager.event(
                if (navigator.mainPageTab == Tab.Tools) Counters.UI.Tools else Counters.UI.Projects,
                EventAction.Search + EventGenerator.Keyboard,
            )
            requester.requestFocus()
            selectValue()
        }
    })

    val window = localApplicationWindow.current
    DisposableEffect(Unit) {
        window.defaultKeyAction.put(KeyEventType.Unknown) { event ->
            // Typing while the field is not focused moves the typed text into the search field
            if (!isFocused.value) {
                val typed = event.utf16CodePoint.toChar().toString()
                requester.requestFocus()
                onValueChange(TextFieldValue(typed, TextRange(typed.length)))
            }
        }

        onDispose { window.defaultKeyAction.remove(KeyEventType.Unknown) }
    }

    val colors = TextFieldDefaults.textFieldColors()
    val textColor by colors.textColor(true)
    val placeholderColor by colors.placeholderColor(true)
    val indicatorColor = Color(0xFF_bd_c1_c4)

    Row(
        modifier = Modifier.width(128.dp).drawBehind {
            // Underline drawn slightly below the field
            val strokeWidth = 1.dp.value * density
            val y = size.height + strokeWidth * 3
            drawLine(indicatorColor, Offset(0f, y), Offset(size.width, y), strokeWidth)
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Search icon
        Spacer(modifier = Modifier.width(0.25.unit))
        jewel.Icon(
            Icon.Search,
            lookupStrings[14],
            1.5.unit,
            tint = indicatorColor,
        )
        Spacer(modifier = Modifier.width(0.5.unit))

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            BasicTextField(
                value = value,
                onValueChange = {
                    if (value.text.isEmpty() && it.text.isNotEmpty() && !searchInitiated.value) {
                        statisticsManager.event(
                            if (navigator.mainPageTab == Tab.Tools) Counters.UI.Tools else Counters.UI.Projects,
                            EventAction.Search + EventGenerator.Keyboard,
                        )
                        searchInitiated.value = true
                    }
                    if (value != it) {
                        onValueChange(it)
                    }
                },
                modifier = Modifier.cursor(Cursor.Text).onFocusChanged {
                    isFocused.value = it.isFocused
                }.fillMaxWidth(fraction = 1f).focusRequester(requester)
                    .onPreviewKeyEvent {
                        when (it.key) {
                            Key.Escape -> {
                                if (it.nativeKeyEvent.id == KeyEvent.KEY_PRESSED) {
                                    blur()
                                    onValueChange(TextFieldValue(""))
                                }
                                true
                            }

                            else -> false
                        }
                    },
                textStyle = MaterialTheme.typography.body2.copy(color = textColor),
                singleLine = true,
                decorationBox = {
                    if (value.text.isEmpty()) {
                        Text(
                            placeholder,
                            color = placeholderColor,
                            softWrap = false,
                            style = MaterialTheme.typography.body2,
                        )
                    }
                    it()
                },
                cursorBrush = SolidColor(textColor),
            )
        }

        Spacer(modifier = Modifier.width(0.5.unit))

        // Trailing icon
        Box(
            modifier = Modifier.size(2.unit),
            contentAlignment = Alignment.Center,
        ) {
            FadeInOut(visible = value.text.isNotEmpty()) {
                jewel.IconButton(
                    Icon.Clear,
                    size = 1.5.unit,
                    buttonSize = 2.unit,
                    contentDescription = clearButtonStrings[2],
                    onClick = {
                        onValueChange(TextFieldValue(""))
                    },
                    modifier = Modifier.tooltip {
                        Text(i18n.tr(clearButtonStrings[2]))
                    },
                    tint = indicatorColor,
                )
            }
        }
    }
}

@Composable
fun RowScope.MenuItemWithHotkey(
    text: String,
    hotkey: Hotkey,
) {
    Text(
        text = text,
        modifier = Modifier.alignByBaseline().weight(1f),
    )
    Spacer(modifier = Modifier.width(2.unit))
    SecondaryText(
        text = hotkey.toString(),
        modifier = Modifier.alignByBaseline(),
    )
}
