/*
 * Gathers shared UI helpers: a relative-time text for a timestamp, cleanup of subscriptions and
 * window shortcuts tied to composition, lookups of account providers by type, and soft hyphenation
 * of text. Their fixed texts come from a string table unpacked when the file loads. The table is
 * read from two blocks with different keys.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope

import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.localI18n

import compose.Shortcut

// String table, decoded chunk by chunk from two encoded blocks when the file class loads.
private val strings: Array<String> = run {
    val result = Array<String?>(35) { "" }
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 6
    var pos = -1
    var key = 39
    var secondBlock = false
    // The first block starts with key 39 and a 6-char chunk, the second with key 62 and a 29-char
    // chunk; the two blocks together must fit the 35 slots.
    while (data.isNotEmpty()) {
        pos++
        result[count++] = decodeChars(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < dataLength) {
            // Each following chunk is prefixed by its length.
            chunkLength = data[pos].code
            continue
        }
        if (secondBlock) {
            break
        }
        data = ""
        dataLength = data.length
        chunkLength = 29
        pos = -1
        key = 62
        secondBlock = true
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x14).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 110
            1 -> 14
            2 -> 48
            3 -> 83
            4 -> 116
            5 -> 61
            else -> 20
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
fun HumanizedRelativeTime(
    timeMillis: Long
): String {
    val i18n = localI18n.current
    val now = System.currentTimeMillis()
    // Counts whole seconds elapsed; a timestamp in the future gives a negative value, which falls
    // into the first branch.
    val timeInSecs = (now - timeMillis) / 1000

    // Each unit is rounded down, with months counted as 30 days and years as 365. For example,
    // 5,400 seconds gives 1 hour, 10 days gives 1 week, 29 days gives 4 weeks and 45 days gives 1
    // month.
    return when {
        (timeInSecs < 60) -> {
            i18n.tr(strings[20])
        }

        (timeInSecs < 60 * 60) -> {
            val timeInMinutes = timeInSecs / 60
            i18n.trn(strings[30], strings[7], timeInMinutes, timeInMinutes)
        }

        (timeInSecs < 60 * 60 * 24) -> {
            val timeInHours = timeInSecs / (60 * 60)
            i18n.trn(strings[26], strings[19], timeInHours, timeInHours)
        }

        (timeInSecs < 60 * 60 * 24 * 7) -> {
            val timeInDays = timeInSecs / (60 * 60 * 24)
            i18n.trn(strings[13], strings[14], timeInDays, timeInDays)
        }

        (timeInSecs < 60 * 60 * 24 * 30) -> {
            val timeInWeeks = timeInSecs / (60 * 60 * 24 * 7)
            i18n.trn(strings[15], strings[28], timeInWeeks, timeInWeeks)
        }

        (timeInSecs < 60 * 60 * 24 * 365) -> {
            val timeInMonths = timeInSecs / (60 * 60 * 24 * 30)
            i18n.trn(strings[32], strings[17], timeInMonths, timeInMonths)
        }

        else -> {
            val timeInYears = timeInSecs / (60 * 60 * 24 * 365)
            i18n.trn(strings[22], strings[21], timeInYears, timeInYears)
        }
    }

}

@Composable
fun <T> DisposableSignalSubscription(block: DisposableEffectScope.() -> Subscription<T>) {
    // Keyed on Unit, so block runs once on entering composition and is not run again when block
    // changes; the subscription is cancelled on leaving.
    DisposableEffect(Unit) {
        val subscription = block()
        onDispose {
            subscription.cancel()
        }
    }
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit
) {
    val appWindow = LocalApplicationWindow.current
    // A change of input disposes the old effect, removing every shortcut left in currentShortcuts,
    // and then runs block again with a new list.
    DisposableEffect(input) {
        val currentShortcuts = mutableListOf<Shortcut>()
        val scope = ShortcutSubscriptionScope(currentShortcuts, appWindow)
        scope.block()
        onDispose {
            currentShortcuts.forEach {
                appWindow.removeShortcut(it)
            }
        }
    }
}

/**
 * single() throws unless exactly one JetBrains provider is registered.
 */
val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

/**
 * first() throws if there is none and takes the first if there are several.
 */
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().first()

val AccountManager.space: SpaceAccountProvider
    get() = providers.firstOrNull { it.id == strings[23] } as SpaceAccountProvider

fun String.breakable(): String {
    return buildString {
        this@breakable.forEach {
            append(it)
            append('\u00AD')
        }
    }
}
