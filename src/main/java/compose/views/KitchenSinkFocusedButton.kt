/*
 * Shows an enabled button in its focused state, labelled with the first entry of a two-slot table
 * decoded once at object initialization. decodeString XORs each char of a chunk with key 72
 * combined with a mask picked by position modulo 7. One-char chunks are first XORed with 58.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object KitchenSinkFocusedButton {
  @Composable
  public fun invoke(scope: RowScope) {
    Button(
      text = strings[0],
      onClick = {},
      isFocused = true,
    )
  }

  private val strings: Array<String> = object : Any() {
    // The encoded table is a sequence of chunks, each preceded by its length character.
    fun invoke(): Array<String> {
      val value: String = ""
      val decoded: Array<String> = Array(2) { "" }
      var index: Int = 0
      val length: Int = value.length
      var char: Char = '\u0015'
      var offset: Int = -1
      while (value.isNotEmpty()) {
        // offset starts at -1, so the first increment lands on 0; later increments step over the
        // length char just read.
        offset++
        decoded[index++] = decodeString(
            key = 72, string = String(value.substring(offset, offset + char.code).toCharArray().apply {
          if (size < 2) {
            this[0] = (this[0].code xor 58).toChar()
          }
        }))
        offset += char.code
        if (offset >= length) {
          return decoded
        }
        char = value[offset]
      }
      return decoded
    }
  }.invoke()

  private fun decodeString(key: Int, string: String): String {
    val chars: CharArray = string.toCharArray()
    return String(chars.apply {
          for (i in indices) {
            // Position 7 wraps back to mask 64, the same as position 0.
            this[i] = (this[i].code xor (key xor when (i % 7) {
              0 -> 64
              1 -> 98
              2 -> 96
              3 -> 100
              4 -> 28
              5 -> 1
              else -> 58
            })).toChar()
          }
        }).intern()
  }
}
