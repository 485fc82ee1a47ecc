/*
 * Describes a keyboard shortcut as AWT virtual-key modifier codes plus a native key code, with
 * optional alias shortcuts. matches maps a Compose key event's pressed modifiers to AWT codes and
 * compares them with the stored ones. equals and hashCode ignore modifier order, and stringify
 * joins AWT key text for display.
 */
package compose.navigation

import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode

import com.jetbrains.toolbox.OS

import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.VK_ALT
import java.awt.event.KeyEvent.VK_CONTROL
import java.awt.event.KeyEvent.VK_META
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_SPACE

class Hotkey(
    private val modifiers: List<Int>, private val key: Int,
    val aliases: List<Hotkey> = emptyList()
) {

    constructor(modifiers: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(listOf(modifiers), key, aliases)
    /**
     * A hotkey built this way matches only when no modifier is held.
     */
    constructor(nativeKeyCode: Int) : this(emptyList(), nativeKeyCode)

    companion object {
        // Joins each modifier's AWT key text with the key's text; a bare space key with no
        // modifiers renders as "+".
        fun stringify(
            modifiers: List<Int> = emptyList(),
            key: Int
        ) = if (modifiers.isEmpty() && key == VK_SPACE)
            "+"
        else
            modifiers.map { KeyEvent.getKeyText(it) }
                .plus(KeyEvent.getKeyText(key))
                .joinToString(if (OS.isMac()) "" else "")
    }

    override fun toString(): String {
        return stringify(modifiers, key)
    }

    fun matches(key: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // For example, Ctrl+Shift held yields [VK_CONTROL, VK_SHIFT], directly comparable with the
        // stored codes.
        val modifiers = buildList {
            if (key.isAltPressed) add(VK_ALT)
            if (key.isCtrlPressed) add(VK_CONTROL)
            if (key.isShiftPressed) add(VK_SHIFT)
            if (key.isMetaPressed) add(VK_META)
        }
        // Equal size plus containsAll ignores order, so stored [VK_SHIFT, VK_CONTROL] matches
        // Ctrl+Shift; aliases are not checked here.
        return modifiers.size == this.modifiers.size && modifiers.containsAll(this.modifiers)
                && this.key == key.key.nativeKeyCode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        // Uses the same order-insensitive modifier comparison as matches; aliases play no part in
        // equality.
        if (modifiers.size != other.modifiers.size || !modifiers.containsAll(other.modifiers)) return false
        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashing the modifier set keeps the hash independent of modifier order, as equals is.
        var result = modifiers.toSet().hashCode()
        result = 31 * result + key.hashCode()
        return result
    }
}
