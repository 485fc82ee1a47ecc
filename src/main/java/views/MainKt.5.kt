package views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.demo.LocalAccountManager
import compose.components.Link
import jewel.Dropdown
import jewel.DropdownItem
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.jba

@Composable
private fun AuthenticationWarning() {
    val jba = LocalAccountManager.current.jba
    val logIn: () -> Job = {
        GlobalScope.launch {
            logInWith(jba)
        }
    }

    val expandedState = remember { mutableStateOf(false) }
    Dropdown(
        listOf(
            DropdownItem("") {
                Column {
                    Text(MainKtDecodedStrings.decodedStrings[4])
                    Row(
                        modifier = Modifier.padding(top = 0.5.unit),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(MainKtDecodedStrings.decodedStrings[11])
                        Link(MainKtDecodedStrings.decodedStrings[8], onClick = {
                            expandedState.value = false; logIn()
                        }, inline = true)
                        Text(MainKtDecodedStrings.decodedStrings[9])
                    }
                }
            }
        ),
        onSelect = {
            expandedState.value = false; logIn()
        },
        expanded = expandedState,
        content = { }
    )
}

// Texts of the warning, kept encoded and decoded once when first used.
private object MainKtDecodedStrings {

    val decodedStrings: Array<String>

    init {
        val strings = arrayOfNulls<String>(14)
        var count = 0
        var data = ""
        var chunkLength = '@'.code
        var position = 0
        var key = 76
        var secondPart = false
        while (true) {
            strings[count++] = decode(key, data.substring(position, position + chunkLength))
            position += chunkLength
            if (position < data.length) {
                // Each chunk is preceded by a character holding its length.
                chunkLength = data[position].code
                position++
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            chunkLength = '8'.code
            position = 0
            key = 71
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        decodedStrings = strings as Array<String>
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 108
                1 -> 81
                2 -> 114
                3 -> 18
                4 -> 84
                5 -> 81
                else -> 126
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}

private suspend fun logInWith(jba: JetBrainsAccountProvider): Unit = TODO()
