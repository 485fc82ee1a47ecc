/*
 * Builds the account card in settings from the jba account state. When a primary account is signed
 * in, it shows that account with a logout button, a switch link for every other account, and a
 * link to log in again. When none is signed in, it shows a login link and a register link. The
 * texts come from several private string tables. Each table is an object whose strings are built
 * on first access by readTable, which cuts a blob into length-prefixed entries and runs each one
 * through unscramble. Account actions run on GlobalScope, so they outlive the composition that
 * started them.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localStatisticsManager
import com.jetbrains.toolbox.i18n.tra
import compose.components.Link
import compose.components.form.DescriptionEntry
import compose.components.form.Field
import compose.components.layout.Card
import jewel.Button
import jewel.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.jba

/**
 * Decodes one scrambled entry of the string tables below: a one-character entry is first
 * masked with the last mask value, then every character is xored with the key and the mask.
 */
private fun unscramble(text: String, key: Int, mask: IntArray): String {
    val chars = text.toCharArray()
    if (chars.size == 1) {
        chars[0] = (chars[0].code xor mask[6]).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Splits a scrambled blob into its entries: the first entry has the given length, every
 * following entry is preceded by a character holding its length.
 */
private fun readTable(blob: String, firstLength: Int, key: Int, mask: IntArray, into: MutableList<String>) {
    var index = 0
    var length = firstLength
    while (true) {
        // minOf clamps the last entry to the blob's end. A length character that overshoots
        // therefore yields a shorter entry instead of an out-of-range exception.
        into += unscramble(blob.substring(index, minOf(index + length, blob.length)), key, mask)
        index += length
        // Reaching or passing the blob's end ends the table. Otherwise blob[index] is the next
        // entry's length, and index steps past it before the next read.
        if (index >= blob.length) {
            break
        }
        length = blob[index].code
        index++
    }
}

/**
 * A Kotlin object is initialized on first access, so each table is decoded only when a composable
 * or field first reads it.
 */
private object AccountCardStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        val mask = intArrayOf(25, 74, 42, 93, 120, 119, 73)
        // Both blobs append to one list with the same mask but different keys. Indexes into
        // strings count across both blobs, so the second blob's entries follow the first's.
        readTable("", 14, 47, mask, it)
        readTable("", 28, 105, mask, it)
    }.toTypedArray()
}

private object RoundShapeStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        readTable("", 10, 15, intArrayOf(29, 126, 101, 95, 80, 72, 49), it)
    }.toTypedArray()
}

private object ButtonStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        readTable("", 7, 125, intArrayOf(69, 17, 74, 95, 114, 92, 125), it)
    }.toTypedArray()
}

private object AccountListStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        val mask = intArrayOf(97, 9, 99, 109, 101, 43, 119)
        readTable("", 56, 111, mask, it)
        readTable("", 32, 28, mask, it)
        // Pads to six entries so indexes 0..5 always exist, whatever the blobs yielded.
        while (it.size < 6) it += ""
    }.toTypedArray()
}

private object RowStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        readTable("", 42, 79, intArrayOf(25, 30, 45, 68, 10, 75, 106), it)
    }.toTypedArray()
}

private object LinkStrings {
    val strings: Array<String> = mutableListOf<String>().also {
        val mask = intArrayOf(89, 123, 105, 63, 54, 56, 15)
        readTable("", 23, 49, mask, it)
        readTable("", 35, 66, mask, it)
        // Pads to five entries, keeping indexes 0..4, including the url at index 4, always in
        // range.
        while (it.size < 5) it += ""
    }.toTypedArray()
}

@JvmField
val JBA_REGISTER_URL: String = AccountCardStrings.strings[1]

/** Rectangle whose corners are rounded by half of its width. */
private val RoundShape = object : Shape {
    // A shape 24 wide gets corner radius 12, so a square of that size becomes a circle.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline.Rounded =
        Outline.Rounded(RoundRect(size.toRect(), CornerRadius(size.width / 2)))

    override fun toString(): String = RoundShapeStrings.strings[0]
}

/**
 * Shows the primary JetBrains account with actions to log out or switch to another account,
 * or a login prompt when no account is signed in.
 */
@Composable
fun AccountCard() {
    val jba = LocalAccountManager.current.jba
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current
    // Both flows are collected as State, so the card recomposes when the account list or the
    // primary account changes.
    val accounts = jba.accounts.collectAsState()
    val activeAccount = jba.primaryAccount.collectAsState().value
    if (activeAccount != null) {
        // The display name falls back to the email when the full name is empty.
        val name = activeAccount.userInfo.fullName.ifEmpty { activeAccount.userInfo.email }
        Card(
            name,
            activeAccount.userInfo.email,
            Modifier.padding(horizontal = APP_HORIZONTAL_PADDING),
            {},
            {
                Button(
                    i18n.tr(ButtonStrings.strings[0]),
                    { GlobalScope.launch { logoutAccount(statisticsManager, jba, activeAccount) } }
                )
            }
        ) {
            Column {
                // The active account is excluded by id, and every remaining account gets its own
                // switch link formatted with its email.
                accounts.value.filter { it.id != activeAccount.id }.forEach { otherAccount ->
                    Link(
                        i18n.tra(
                            AccountListStrings.strings[5],
                            AccountListStrings.strings[2] to otherAccount.userInfo.email
                        ),
                        modifier = Modifier.padding(bottom = 1.unit),
                        onClick = { GlobalScope.launch { switchAccount(jba, otherAccount) } },
                        style = MaterialTheme.typography.body2
                    )
                }
                // This link starts a login for another account alongside the signed-in one.
                Link(
                    i18n.tr(AccountListStrings.strings[3]),
                    onClick = { GlobalScope.launch { loginAccount(statisticsManager, jba) } },
                    primary = true,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    } else {
        // Shown when no account is signed in.
        Field(
            description = {
                DescriptionEntry {
                    Link(
                        i18n.tr(LinkStrings.strings[3]),
                        onClick = { GlobalScope.launch { loginAccount(statisticsManager, jba) } },
                        primary = true,
                        style = MaterialTheme.typography.body2
                    )
                    Spacer(Modifier.width(2.5.unit))
                    // This link opens its url and records a JetBrainsAccount Register event marked
                    // as mouse-generated.
                    Link(
                        i18n.tr(LinkStrings.strings[2]),
                        url = LinkStrings.strings[4],
                        onClick = {
                            statisticsManager.event(
                                Counters.UI.JetBrainsAccount,
                                EventAction.Register + EventGenerator.Mouse
                            )
                        },
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        ) {
            Text(i18n.tr(RowStrings.strings[0]))
        }
    }
}
