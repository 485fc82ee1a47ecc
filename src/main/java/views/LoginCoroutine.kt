package views

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

/**
 * Coroutine responsible for managing the login process for a JetBrains account provider.
 *
 * @property jba The `JetBrainsAccountProvider` managing the account login and authentication state.
 */
class LoginCoroutine(
    private val jba: JetBrainsAccountProvider
) {
    /**
     * Starts the login flow of the `JetBrainsAccountProvider`.
     */
    suspend operator fun invoke()  {
            jba.login()
    }
}
