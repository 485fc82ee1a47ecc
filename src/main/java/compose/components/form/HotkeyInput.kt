/*
 * Captures a keyboard shortcut in a form field. The composable intercepts raw AWT key events,
 * turns each into text through convertToShortcut, and shows it through beautifyShortcut, which
 * changes text only on macOS. A local draft tracks the value argument and is overwritten on every
 * press and release. onValueChange is called only when a key with a character completes the
 * combination. Label text comes from two lookup tables that are XOR-decoded once when the file's
 * declarations load.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import org.jetbrains.skiko.OS as DesktopPlatform
import androidx.compose.ui.platform.LocalDesktopPlatform
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.demo.localI18n
import compose.components.LinkButton
import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween
import jewel.Input
import java.awt.event.KeyEvent

@Composable
fun HotkeyInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isError: Boolean = false,
) {
    val i18n = localI18n.current
    // Keyed on value, so a new value from the parent discards any half-typed draft.
    val state = remember(value) { mutableStateOf(value) }
    Field(
        modifier = Modifier.animateContentSize(defaultTween()),
        description = {
            FadeInOut(state.value.isNotEmpty()) {
                // Shown only while the draft is non-empty; clicking it clears both the draft and
                // the parent's value.
                DescriptionEntry {
                    LinkButton(
                        text = i18n.tr(linkStrings[3]),
                        onClick = {
                            state.value = ""
                            onValueChange("")
                        },
                    )
                }
            }
        },
        content = {
            val shownShortcut = beautifyShortcut(state.value)
            val hotkeyModifier = Modifier
                .onPreviewKeyEvent { keyEvent ->
                    val event = keyEvent.nativeKeyEvent as KeyEvent
                    // Typed events skip this block but are still consumed below, so only press and
                    // release update the draft.
                    if (event.id == KeyEvent.KEY_PRESSED || event.id == KeyEvent.KEY_RELEASED) {
                        // While only modifiers are held, this yields just their labels, so the
                        // field previews the combination as it grows.
                        var newValue = convertToShortcut(event)
                        if (event.id == KeyEvent.KEY_RELEASED) {
                            // on release with nothing held, keep the previous value
                            newValue = newValue.ifEmpty {
                                value
                            }
                        }
                        state.value = newValue

                        // Modifier-only presses have an undefined keyChar, so they never reach
                        // onValueChange.
                        if (event.keyChar != KeyEvent.CHAR_UNDEFINED) {
                            // a key with a character completes the shortcut
                            if (value != state.value) {
                                // The draft is compared with value, so entering the current
                                // shortcut again fires no change.
                                onValueChange(state.value)
                            }
                        }
                    }
                    // Returning true consumes every key event, so keys never reach the inner Input
                    // as typed text.
                    true
                }
                .onKeyEvent {
                    // we don't want to handle key events with underlying components
                    true
                }

            Input(
                value = shownShortcut,
                // clear content while focused and restore the previous value
                // when focus is lost with nothing entered
                modifier = hotkeyModifier.onFocusChanged {
                    if (it.hasFocus) {
                        // Emptying the draft on focus lets the user watch a fresh combination
                        // being built.
                        state.value = ""
                    }
                    if (!it.hasFocus && state.value == "") {
                        state.value = value
                    }
                } then modifier,
                enabled = enabled,
                readOnly = readOnly,
                label = label,
                isError = isError,
            )
        },
    )
}

/**
 * Transform AWT key event that contains modifiers and a keyCode, into a string representation
 * of the shortcut.
 */
fun convertToShortcut(e: KeyEvent): String {
    val keys = mutableListOf<String>()

    // The modifier order differs by platform, and AltGraph is checked only off macOS.
    if (OS.isMac()) {

        if (e.isControlDown) {
            keys += strings[20]
        }
        if (e.isAltDown) {
            keys += strings[3]
        }
        if (e.isShiftDown) {
            keys += strings[18]
        }
        if (e.isMetaDown) {
            keys += strings[11]
        }
    } else {
        if (e.isControlDown) {
            keys += strings[20]
        }
        if (e.isMetaDown) {
            keys += strings[11]
        }
        if (e.isShiftDown) {
            keys += strings[18]
        }
        if (e.isAltDown) {
            keys += strings[3]
        }
        if (e.isAltGraphDown) {
            keys += strings[5]
        }
    }

    // Only a key with a character adds a key part; modifier keys alone produce just the labels
    // above.
    if (e.keyChar != KeyEvent.CHAR_UNDEFINED) {
        // Uses the virtual key code rather than keyChar. For Shift+a off macOS, VK_A is 65, which
        // gives 'A', so the result is the Shift entry followed by "A".
        val code = e.keyCode.toChar()
        val keyString = when {
            code.isLetter() -> {
                code.uppercaseChar().toString()
            }

            // Code 27 is KeyEvent.VK_ESCAPE, which gets a table entry instead of its control
            // character.
            code == '\u001b' -> {
                strings[21]
            }

            else -> {
                code.toString()
            }
        }
        keys += keyString
    }

    return keys.joinToString("")
}

/**
 * Composable only because it reads LocalDesktopPlatform from the composition.
 */
@Composable
private fun beautifyShortcut(s: String): String {
    if (s.isEmpty()) {
        return s
    }

    val platform = LocalDesktopPlatform.current
    if (platform != DesktopPlatform.MacOS) {
        return s
    }

    var shortcut = s.replace("", "")

    // Each listed table entry is removed in this fixed order, and each removal runs on the result
    // of the earlier ones.
    shortcut = shortcut.replace(strings[22], "")
    shortcut = shortcut.replace(strings[9], "")

    shortcut = shortcut.replace(strings[15], "")
    shortcut = shortcut.replace(strings[14], "")
    shortcut = shortcut.replace(strings[6], "")
    shortcut = shortcut.replace(strings[7], "")

    shortcut = shortcut.replace(strings[1], "")
    shortcut = shortcut.replace(strings[12], "")
    shortcut = shortcut.replace(strings[16], "")
    shortcut = shortcut.replace(strings[10], "")
    shortcut = shortcut.replace(strings[8], "")
    shortcut = shortcut.replace(strings[2], "")

    return shortcut
}

/**
 * convertToShortcut and beautifyShortcut index this table up to 22.
 */
private val strings: Array<String> = run {
    val masks = intArrayOf(14, 72, 55, 63, 11, 6, 26)
    val table = ArrayList<String>()
    decodeSegment(table, "", '\u001c', 30, 0x1a, masks)
    decodeSegment(table, "", '\u0003', 77, 0x1a, masks)
    // Pads the table to 23 entries so every index used above exists, whatever the segments yield.
    while (table.size < 23) table += ""
    table.toTypedArray()
}

/**
 * Only index 3 is read, for the clear link's text; the padding below guarantees it exists.
 */
private val linkStrings: Array<String> = run {
    val masks = intArrayOf(6, 80, 66, 74, 65, 42, 115)
    val table = ArrayList<String>()
    decodeSegment(table, "", '\u0011', 5, 0x73, masks)
    decodeSegment(table, "", '\u0016', 116, 0x73, masks)
    while (table.size < 4) table += ""
    table.toTypedArray()
}

// A segment is a run of encoded chunks; each chunk is followed by the length of the next one.
private fun decodeSegment(
    target: MutableList<String>,
    text: String,
    firstLength: Char,
    key: Int,
    shortMask: Int,
    masks: IntArray,
) {
    var length = firstLength.code
    // Starts at -1 because the loop increments before reading each chunk; on later passes that
    // increment skips the length character.
    var index = -1
    while (text.isNotEmpty()) {
        index++
        target += decodeChunk(text.substring(index, index + length), key, shortMask, masks)
        index += length
        if (index >= text.length) {
            break
        }
        // The character right after a chunk holds the next chunk's length as its code.
        length = text[index].code
    }
}

/**
 * Decodes one chunk by XOR on each character and interns the result, so equal strings share one
 * instance.
 */
private fun decodeChunk(chunk: String, key: Int, shortMask: Int, masks: IntArray): String {
    val chars = chunk.toCharArray()
    // A one-character chunk gets an extra XOR with shortMask before the common step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (i in chars.indices) {
        // The mask repeats every 7 characters and is combined with the segment's key.
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    return String(chars).intern()
}
