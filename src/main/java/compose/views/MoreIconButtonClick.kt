/*
 * A singleton no-op handler for the gallery's "more" icon button.
 */
package compose.views

internal object MoreIconButtonClick: () -> Unit {

    override fun invoke() {
    }
}
