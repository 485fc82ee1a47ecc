/*
 * Edits a directory path. The text field writes into a local draft, pathState, which resets
 * whenever the caller's value changes. The committed value changes only through onChange. While
 * the draft, minus trailing slashes, equals value, a link opens the platform's folder picker: a
 * Swing chooser on Linux, a native Win32 call on Windows, an AWT FileDialog on macOS. Once the
 * draft differs, two buttons replace the link: one commits the trimmed draft, the other restores
 * value. Their captions come from a lazily decoded table.
 */
package compose.components.form

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.skiko.OS as DesktopPlatform
import androidx.compose.ui.platform.LocalDesktopPlatform

import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.interop.NativeInteropWin32

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinDef

import compose.components.LinkButton

import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter

import javax.swing.JFileChooser
import javax.swing.UIManager

import jewel.Button
import jewel.Input
import jewel.unit

import org.tinylog.kotlin.Logger

/**
 * The caller owns the committed path. This composable keeps the uncommitted text itself and
 * reports only explicit commits.
 */
@Composable
fun PathInput(
  value: String,
  onChange: (String) -> Unit,
  filePickerLabel: String = "…",
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  emptyText: String? = null,
  description: String? = null,
  listDescription: String? = null,
  isErrorValue: Boolean = false,
) {
  val i18n = localI18n.current
  val path = value
  // Keyed on path, so a new value from the caller discards any unsaved edit and restarts the draft
  // from that value.
  var pathState by remember(path) { mutableStateOf(path) }

  Field(
    content = {
      Input(
        value = pathState,
        modifier = modifier,
        onValueChange = { pathState = it },
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = emptyText,
        isError = isErrorValue,
      )
    },

    description = {
      if (description != null) {
        // The caller's description and list description come first, above either the picker link
        // or the commit buttons.
        DescriptionEntry(description)
      }
      if (listDescription != null) {
        DescriptionEntry(listDescription)
      }
      if (path == pathState.getClearedPath()) {
        // The picker shows only when nothing is pending. For example, value "/opt" with draft
        // "/opt/" trims to "/opt", counts as unchanged, and keeps the link.
        DescriptionEntry(
          content = {
            val window = LocalApplicationWindow.current
            val platform = LocalDesktopPlatform.current

            LinkButton(filePickerLabel, onClick = {
              window.preventWindowFocusLoss {
                // The dialogs run inside window.preventWindowFocusLoss, and each platform check
                // picks at most one dialog. Platforms other than Linux, Windows and macOS get
                // none.
                when {
                  platform == DesktopPlatform.Linux -> {
                    try {
                      // Switches Swing to the system look and feel before the chooser is built. If
                      // that throws, it is only logged at debug level and the current look stays.
                      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
                    } catch (th: Throwable) {
                      Logger.debug(th)
                    }
                    val fc = JFileChooser()
                    fc.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                    // Starts in the committed path. While this link is showing, the draft equals
                    // it up to trailing separators.
                    fc.currentDirectory = File(path)

                    // The draft changes only when the user approves a different folder. A
                    // cancelled dialog leaves it untouched.
                    if (fc.showOpenDialog(window.window) == JFileChooser.APPROVE_OPTION &&
                      pathState != fc.selectedFile.absolutePath) {
                      pathState = fc.selectedFile.absolutePath
                    }
                  }
                }

                if (platform == DesktopPlatform.Windows) {
                  // The window handle is wrapped as an HWND and the draft is passed as the
                  // starting folder. selectFolder's result, through toString, becomes the new
                  // draft.
                  pathState = NativeInteropWin32.selectFolder(WinDef.HWND(Pointer.createConstant(window.handle)), WString(pathState)).toString()
                    .let { if (it != pathState) it else pathState }

                }

                if (platform == DesktopPlatform.MacOS) {
                  // FileDialog is modal, so making it visible blocks here until the user closes
                  // it.
                  val dialog = FileDialog(window.window)
                  dialog.directory = path
                  // Only entries that are directories pass the filter.
                  dialog.filenameFilter = FilenameFilter { dir, name ->
                    File(dir, name).isDirectory
                  }
                  dialog.isVisible = true

                  // file is null when the dialog is cancelled, and then the draft stays as it is.
                  if (dialog.file != null) {
                    // This path shadows the outer one. If the chosen entry is not a directory, its
                    // parent is used, so picking /a/b.txt gives /a.
                    val path = File(dialog.directory, dialog.file).let {
                      if (it.isDirectory) it else it.parentFile
                    }.absolutePath

                    pathState = if (path != pathState) {
                      path
                    } else {
                      pathState
                    }
                  }
                }
              }

            })
          }
        )
      } else {
        // The draft differs from value. The first button commits the draft with trailing
        // separators trimmed, so onChange never receives "/opt/". The second resets the draft to
        // value, which brings the picker link back.
        DescriptionEntry(
          content = {
            Button(
              text = i18n.tr(buttonStrings[1]),
              onClick = {
                onChange(pathState.getClearedPath())
              }
            )
            Spacer(Modifier.width(1.unit))
            Button(
              text = i18n.tr(buttonStrings[6]),
              onClick = {
                pathState = path
              }
            )
          }
        )
      }
    }
  )
}

/**
 * Strips every trailing '/' and '\'. For example, C:\tools\\ becomes C:\tools, and a path made
 * only of separators becomes empty.
 */
private fun String.getClearedPath(): String {
  return this.trimEnd('/', '\\')
}

/**
 * A seven-entry cycle combined with each segment's key in decodeString. Char i uses entry i % 7.
 */
private val buttonStringMask = intArrayOf(104, 35, 62, 33, 56, 78, 78)

// Encoded string table; entries 1 and 6 are the translation keys of the two buttons.
private val buttonStrings: Array<String> by lazy {
  // Decoded on first access into seven slots. Each segment brings its own first-chunk length and
  // key.
  decodeStrings(
    7,
    Triple("", '\u000b', 69),
    Triple("", '\u0011', 38),
  )
}

// Each segment holds length-prefixed chunks; the first chunk's length is given separately.
private fun decodeStrings(count: Int, vararg segments: Triple<String, Char, Int>): Array<String> {
  val result = Array(count) { "" }
  var index = 0
  for ((data, firstLength, key) in segments) {
    var length = firstLength.code
    var start = 0
    while (data.isNotEmpty()) {
      result[index++] = decodeString(data.substring(start, start + length), key)
      start += length
      if (start >= data.length) break
      length = data[start].code
      start++
    }
  }
  return result
}

private fun decodeString(encoded: String, key: Int): String {
  val chars = encoded.toCharArray()
  // A one-char chunk is XORed with 0x4e first, before the common mask step.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x4e).toChar()
  }
  for (i in chars.indices) {
    // Each char is XORed with key xor buttonStringMask[i % 7], so the mask repeats every seven
    // chars.
    chars[i] = (chars[i].code xor (key xor buttonStringMask[i % 7])).toChar()
  }
  // Interned, so equal decoded strings share one instance.
  return String(chars).intern()
}
