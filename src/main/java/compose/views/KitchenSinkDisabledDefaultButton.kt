/*
 * Shows a disabled button marked as default, labelled with the first entry of a two-slot string
 * table that is decoded once when the object initializes. The table builder cuts the packed value
 * into chunks and sends each one through decodeString. decodeString XORs every char with key 63
 * combined with a mask chosen by the char's position modulo 7.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object KitchenSinkDisabledDefaultButton {
  @Composable
  public fun invoke(scope: RowScope) {
    Button(
      text = strings[0],
      onClick = {},
      enabled = false,
      isDefault = true,
    )
  }

  private val strings: Array<String> = object : Any() {
    // The encoded table is a sequence of chunks, each preceded by its length character.
    fun invoke(): Array<String> {
      val value: String = ""
      val decoded: Array<String> = Array(2) { "" }
      var index: Int = 0
      val length: Int = value.length
      var char: Char = '\u0017'
      var offset: Int = -1
      while (value.isNotEmpty()) {
        offset++
        decoded[index++] = decodeString(
            key = 63, string = String(value.substring(offset, offset + char.code).toCharArray().apply {
          // A one-char chunk first gets its only char XORed with 115 before the position masks are
          // applied.
          if (size < 2) {
            this[0] = (this[0].code xor 115).toChar()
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
            // Example: the char at position 9 uses 9 % 7 = 2, so it is XORed with 63 xor 25.
            this[i] = (this[i].code xor (key xor when (i % 7) {
              0 -> 107
              1 -> 5
              2 -> 25
              3 -> 45
              4 -> 26
              5 -> 34
              else -> 115
            })).toChar()
          }
        }).intern()
  }
}
